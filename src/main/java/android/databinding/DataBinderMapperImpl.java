package android.databinding;

/**
 * The mapper that DataBindingUtil loads by this name, as the data-binding compiler makes it: it
 * hands every lookup to the app's LayoutBinderMapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.evvolor.market.LayoutBinderMapper());
    }
}
