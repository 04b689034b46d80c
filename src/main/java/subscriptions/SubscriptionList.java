package subscriptions;

import reactive.Subscription;
import reactive.internal.util.SubscriptionSet;

public final class SubscriptionList implements Subscription{

    final SubscriptionSet subscriptions = new SubscriptionSet();

    public SubscriptionList() {

    }

    /**
     * Null is rejected here; storage and unsubscribe behaviour are delegated to SubscriptionSet.
     */
    public void add(Subscription subscription){
        if(subscription == null)
            throw new IllegalArgumentException("Subscription can not be null");
        subscriptions.update(subscription);
    }

    @Override
    public boolean isUnsubscribed() {
        return subscriptions.isUnsubscribed();
    }

    @Override
    public void unsubscribe() {
        subscriptions.unsubscribe();
    }
}
