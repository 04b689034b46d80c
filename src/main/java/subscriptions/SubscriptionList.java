/*
 * Wraps a SequentialSubscription and passes add, isUnsubscribed and unsubscribe straight to it.
 */
package subscriptions;

import rx.Subscription;
import rx.internal.subscriptions.SequentialSubscription;

public final class SubscriptionList implements Subscription{

    /**
     * Package-private, so code in this package can reach the underlying SequentialSubscription
     * directly.
     */
    final SequentialSubscription subscriptions = new SequentialSubscription();

    /**
     * Takes no arguments; the delegate is created by the field initializer.
     */
    public SubscriptionList() {

    }

    /**
     * Null is rejected here; storage and unsubscribe behaviour are delegated to SequentialSubscription.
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
