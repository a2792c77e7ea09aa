package com.ixleria.dynamic;

import com.ixleria.dynamic.annotations.AfterAdvice;
import com.ixleria.dynamic.annotations.Listener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The module bus: objects register their @Listener and @AfterAdvice methods by topic, and an
 * announce runs them as a Chain in the calling thread.
 */
public class Bus {

	private static Map<String, List<Subscriber>> listeners = new HashMap<String, List<Subscriber>>();
	private static Map<String, List<Subscriber>> afterAdvice = new HashMap<String, List<Subscriber>>();

	/**
	 * Registers the public methods of the object that carry @Listener or @AfterAdvice.
	 */
	public static synchronized void addListener(Object object) {
		for (Method method : object.getClass().getMethods()) {
			Listener listener = method.getAnnotation(Listener.class);
			if (listener != null) {
				add(listeners, listener.topics(), object, method);
			}
			AfterAdvice advice = method.getAnnotation(AfterAdvice.class);
			if (advice != null) {
				add(afterAdvice, advice.topics(), object, method);
			}
		}
	}

	private static void add(Map<String, List<Subscriber>> map, String[] topics, Object object, Method method) {
		for (String topic : topics) {
			List<Subscriber> list = map.get(topic);
			if (list == null) {
				list = new ArrayList<Subscriber>();
				map.put(topic, list);
			}
			list.add(new Subscriber(object, method));
		}
	}

	/**
	 * Runs the topic's listeners in the order they were added, then its after-advice, then the
	 * chain's doLast runnables, with the given name/value pairs as the chain's values. Returns the
	 * chain, or null when nothing is registered for the topic.
	 */
	public static Chain announce(String topic, Object... namesAndValues) {
		List<Subscriber> topicListeners;
		List<Subscriber> topicAdvice;
		synchronized (Bus.class) {
			topicListeners = copy(listeners.get(topic));
			topicAdvice = copy(afterAdvice.get(topic));
		}
		if (topicListeners.isEmpty() && topicAdvice.isEmpty()) {
			return null;
		}
		Chain chain = new Chain(namesAndValues);
		chain.run(topicListeners, topicAdvice);
		return chain;
	}

	private static List<Subscriber> copy(List<Subscriber> list) {
		return list == null ? new ArrayList<Subscriber>() : new ArrayList<Subscriber>(list);
	}

	/**
	 * One registered method and the object it is called on.
	 */
	static class Subscriber {
		
		protected Object object;
		protected Method method;

		Subscriber(Object object, Method method) {
			this.object = object;
			this.method = method;
		}
	}
}
