/*
 * Read access to scanned publisher and subscriber endpoints, either for one type or as whole maps
 * keyed by class.
 */
package in.net.talnomex.instinct.config;

import in.net.talnomex.instinct.common.PubSubEndpointHolder;

import java.util.Map;
import java.util.Set;

public interface IExchangeComponentProviders {

	<T> Set<PubSubEndpointHolder> getPublishers(Class<T> type);

	Map<Class<?>, Set<PubSubEndpointHolder>> getAllPublishers();

	<T> Set<PubSubEndpointHolder> getSubscribers(Class<T> type);

	Map<Class<?>, Set<PubSubEndpointHolder>> getAllSubscribers();

}
