/*
 * Builds the filter setting for one subscriber method from either the eventFilter attribute of
 * @Subscribe or an @ElFilter annotation, never both. A class filter is checked against the
 * method's parameter type. An expression filter is paired with the handler class for its engine.
 */
package in.net.talnomex.instinct.config;

import in.net.talnomex.instinct.AbstractEventFilter;
import in.net.talnomex.instinct.annotation.ElFilter;
import in.net.talnomex.instinct.annotation.Subscribe;
import in.net.talnomex.instinct.common.SubscribeEndpointHolder;
import in.net.talnomex.instinct.error.IllegalConfigurationException;
import in.net.talnomex.instinct.filter.JexlFilterHandler;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterScannerHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(FilterScannerHandler.class);

	/**
	 * Returns null when neither filter is set. The boolean in the holder marks the source: false
	 * for a class filter with no engine or expression, true for an expression filter.
	 */
	static SubscribeEndpointHolder.SubscriberFilterHolder scanFilters(Method method) {
		Subscribe sub = method.getAnnotation(Subscribe.class);
		Class<? extends AbstractEventFilter> filter = validateAndGetFilterRef(method, sub);

		ElFilter filterAn = method.getAnnotation(ElFilter.class);
		if (filter == null && filterAn == null) {
			return null;
		}
		if (filter != null) {
			if (filterAn != null) {
				LOGGER.error(
						"Can not configure filter attribute and ELFilter annotation both for same Subscriber ::: {} : {}",
						method.getDeclaringClass(), method.getName());
				throw new IllegalConfigurationException(
						"Can not configure filter attribute and ELFilter annotation both for same Subscriber.");
			}
			return new SubscribeEndpointHolder.SubscriberFilterHolder(null, filter, null, false);
		}
		return scanElFilter(filterAn);
	}

	static Class<? extends AbstractEventFilter> validateAndGetFilterRef(Method method, Subscribe sub) {
		// DUMMY_EVENT_FILTER is the attribute's marker for no filter and maps to null. Otherwise
		// the filter's direct superclass must be parameterized. Its first type argument must equal
		// the method's first parameter type exactly, not merely accept it, so a filter typed on
		// Object is rejected for a String subscriber.
		Class<? extends AbstractEventFilter> filterRef = sub.eventFilter()
				.equals(AbstractEventFilter.DUMMY_EVENT_FILTER.class) ? null : sub.eventFilter();
		if (filterRef == null) {
			return filterRef;
		}
		ParameterizedType abstractEventFilter = (ParameterizedType) filterRef.getGenericSuperclass();
		if (!abstractEventFilter.getActualTypeArguments()[0].equals(method.getParameterTypes()[0])) {
			throw new IllegalConfigurationException("subscribe method input type \"" + method.getParameterTypes()[0]
					+ "\" and filter method input " + abstractEventFilter.getActualTypeArguments()[0]
					+ " are not same.");
		}
		return filterRef;
	}

	private static SubscribeEndpointHolder.SubscriberFilterHolder scanElFilter( ElFilter filterAn) {
		ElFilter.ELEngine engine = filterAn.engine();
		return new SubscribeEndpointHolder.SubscriberFilterHolder(engine, getFilterClass(engine),
				filterAn.expression(), true);
	}

	private static Class<? extends AbstractEventFilter> getFilterClass(ElFilter.ELEngine engine) {
		// Every engine value, JEXL or any other, resolves to JexlFilterHandler.
		switch (engine) {
		case JEXL:
			return JexlFilterHandler.class;
		default:
			return JexlFilterHandler.class;
		}
	}
}
