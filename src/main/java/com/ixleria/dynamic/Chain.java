package com.ixleria.dynamic;

import com.ixleria.dynamic.annotations.Inputs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One announce of a topic on the Bus: its values, its result and what is left to run.
 */
public class Chain {

	protected Map<String, Object> values = new HashMap<String, Object>();
	protected List<Runnable> last = new ArrayList<Runnable>();
	protected boolean cancelled = false;
	protected Object result = null;

	Chain(Object... namesAndValues) {
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			values.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
	}

	/**
	 * Stops what is left of the chain: listeners, after-advice and doLast runnables.
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * Adds a runnable that runs once the listeners and the after-advice are done.
	 */
	public void doLast(Runnable runnable) {
		last.add(runnable);
	}

	/**
	 * The value returned by the last listener method that returned one, or null.
	 */
	public Object get() {
		return result;
	}

	void run(List<Bus.Subscriber> listeners, List<Bus.Subscriber> afterAdvice) {
		for (Bus.Subscriber listener : listeners) {
			if (cancelled) {
				return;
			}
			Object value = invoke(listener);
			if (value != null) {
				result = value;
			}
		}
		for (Bus.Subscriber advice : afterAdvice) {
			if (cancelled) {
				return;
			}
			invoke(advice);
		}
		for (int i = 0; i < last.size() && !cancelled; i++) {
			last.get(i).run();
		}
	}

	/**
	 * Calls the method with the values its @Inputs names, else with this chain when that is its one
	 * parameter, else with nothing. What the method throws is thrown on as itself.
	 */
	private Object invoke(Bus.Subscriber subscriber) {
		Method method = subscriber.method;
		Inputs inputs = method.getAnnotation(Inputs.class);
		Class<?>[] types = method.getParameterTypes();
		Object[] params = new Object[0];
		if (inputs != null) {
			String[] names = inputs.names();
			params = new Object[names.length];
			for (int i = 0; i < params.length; i++) {
				params[i] = values.get(names[i]);
			}
		} 
		else if (types.length == 1 && types[0].isInstance(this)) {
			params = new Object[] {this};
		}
		try {
			return method.invoke(subscriber.object, params);
		} 
		catch (InvocationTargetException ex) {
			return Chain.<RuntimeException>rethrow(ex.getCause());
		} 
		catch (IllegalAccessException ex) {
			return Chain.<RuntimeException>rethrow(ex);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> Object rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
