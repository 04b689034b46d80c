/*
 * Builds and parses URL query strings held as String-to-String maps. toQueryString joins raw
 * key=value pairs through join, optionally in key order; parseQuery splits a query back into a map
 * and can decode or encode each value.
 */
package my.android.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class UrlParams {
	
	public static String toQueryString(HashMap<String, String> map,boolean sort) {	          
		List<String> params=new ArrayList<>();
		Set<String> keySet = map.keySet();
        // With sort set, the keys follow String natural order, so {b=2, a=1} gives a=1&b=2;
        // otherwise the HashMap's iteration order applies.
        Set<String> sortedKeySet = sort?new TreeSet<String>(map.keySet()):keySet;
        for (String key : sortedKeySet) {
            String param=key+"="+map.get(key);
            params.add(param);
        }
        return  join(params);
    }
	
	public static String join(List<String> list){
		return join(list,"&");	
    }
	
	public static String join(List<String> list,String separator){
		StringBuffer buffer=new StringBuffer("");
        for (int i=0;i<list.size();i++){
        	String str=list.get(i);
        	// The separator goes before an item only once the buffer already holds text.
        	if (!buffer.toString().equals("")) str=separator+str;
        	buffer.append(str);			
        }
		return buffer.toString();
    }
	
	/**
	 * An action of -1 URL-decodes each value as UTF-8, 1 encodes it, and any other number keeps it
	 * raw; a null query throws at equals.
	 */
	public static HashMap<String,String> parseQuery(String query,int action){
		final String tag="MyAndroid:Str";
		HashMap<String,String> map= new HashMap<>();
		if (!query.equals("")){
			Log.d(tag,query);
			String[] arr = query.split("&");
			for (String item : arr){
				String[] parts = item.split("=");
				// Only the text between the first and second '=' is kept, so a=b=c maps a to b,
				// and a bare a maps to an empty value.
				String value=(parts.length>1)?parts[1]:"";
				
				try{
					if (action==-1){
						value = value.length()>0 ? URLDecoder.decode(value, "UTF-8") : "";
					} else if(action==1){
						value =  URLEncoder.encode(value, "UTF-8");
					}		
				}catch (UnsupportedEncodingException ex){
					value="";
				}
				
				// A repeated key keeps its last value.
				map.put(parts[0],value);
			}	
		}		
		return map;
	}

}
