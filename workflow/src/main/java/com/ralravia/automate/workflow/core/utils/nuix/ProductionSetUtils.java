/*
 * Recovers the creation time of a production set through reflection. It starts at the proxy object
 * and finds its invocation handler, then descends through fields whose toString equals the
 * production set's own toString, until it reaches an object with a "created" field. Each level of
 * the descent is one ObjectType stage, and superclasses are searched at the same stage. Reflection
 * failures are swallowed, so the result is null when no path succeeds.
 */
package com.ralravia.automate.workflow.core.utils.nuix;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import nuix.ProductionSet;

import org.joda.time.DateTime;
import org.joda.time.Instant;

public class ProductionSetUtils {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProductionSetUtils.class);
	private static final boolean LOG_ENABLED = false;

	/**
	 * The proxy's toString serves as the fingerprint for matching fields at every level; null
	 * means no "created" value was reached.
	 */
	public static Instant getProductionSetCreation(ProductionSet productionSet){
		Instant created = logObjectReflectionInfo("",productionSet, productionSet.getClass(), ObjectType.PROXY, productionSet.toString());
		return created;
	}

	/**
	 * Descent stages: PROXY looks for an invocation handler, INVOCATION_HANDLER and
	 * IMPLEMENTATION_CONTAINER each follow a matching field one stage down, and IMPLEMENTATION
	 * reads "created".
	 */
	enum ObjectType{
		PROXY,
		INVOCATION_HANDLER,
		IMPLEMENTATION_CONTAINER,
		IMPLEMENTATION
	}

	private static Instant logObjectReflectionInfo(String prefix, Object o, Class c, ObjectType objectType, String expectedToString){
		Instant result = null;
		if(objectType == ObjectType.PROXY){
			Method[] methods = c.getDeclaredMethods();
			for(Method method : methods){
				if(method.getName().equals("getInvocationHandler")){
					try {
						// The getInvocationHandler method is invoked with the proxy as both target
						// and sole argument.
						Object invocationHandlerO = method.invoke(o, o);
						InvocationHandler invocationHandler = (InvocationHandler) invocationHandlerO;
						result = logObjectReflectionInfo(prefix+"\t",invocationHandlerO, invocationHandlerO.getClass(), ObjectType.INVOCATION_HANDLER,expectedToString);
						if(result != null) return result;
					} catch (Exception e) {

					}
				}
			}
		}

		if(objectType == ObjectType.INVOCATION_HANDLER || objectType == ObjectType.IMPLEMENTATION_CONTAINER){
			Field[] fields = c.getDeclaredFields();
			for(Field field : fields){
				// Private fields become readable here; null fields are skipped, and "n/a" stays as
				// the value when reading fails.
				field.setAccessible(true);
				String fieldValue = "n/a";
				try
				{
					if(field.get(o) == null) continue;
					fieldValue = field.get(o).toString();
				}
				catch (IllegalAccessException e)
				{}

				if(LOG_ENABLED) LOGGER.info(prefix+"Field ["+field.getName()+"] = " + fieldValue);

				// For example, a match found at handler stage recurses at container stage, and a
				// match found there recurses at implementation stage.
				if(fieldValue.equals(expectedToString)){
					try{
						Object implementation = field.get(o);
						ObjectType nextObjectType;
						if(objectType == ObjectType.IMPLEMENTATION_CONTAINER)
							nextObjectType = ObjectType.IMPLEMENTATION;
						else
							nextObjectType = ObjectType.IMPLEMENTATION_CONTAINER;
						result = logObjectReflectionInfo(prefix+"\t",implementation, implementation.getClass(),nextObjectType,expectedToString);
						if(result != null){
							return result;
						}
					}
					catch(Exception ex){

					}
				}
			}
		}

		if(objectType == ObjectType.IMPLEMENTATION) {
			Field[] fields = c.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				String fieldValue = "n/a";
				try {
					if (field.get(o) == null) continue;
					fieldValue = field.get(o).toString();
				} catch (IllegalAccessException e) {
				}

				if (LOG_ENABLED) LOGGER.info(prefix + "Field [" + field.getName() + "] = " + fieldValue);

				if(field.getName().equals("created")){
					try {
						Object createdObject = field.get(o);
						// A Joda Instant is returned as is, a DateTime is converted, and anything
						// else is parsed from its toString; a parse failure is swallowed and the
						// search moves on.
						if(createdObject instanceof Instant){
							return (Instant)createdObject;
						}
						else if(createdObject instanceof DateTime){
							return ((DateTime)createdObject).toInstant();
						}
						else{
							return DateTime.parse(createdObject.toString()).toInstant();
						}

					} catch (Exception e) {}
				}
			}

			Method[] methods = c.getDeclaredMethods();
			for (Method method : methods) {
			}
		}

		// Inherited fields are searched with the same object and stage; the recursion stops at
		// Object, whose superclass is null.
		Class superClass = c.getSuperclass();
		if(superClass != null && superClass != c){
			result = logObjectReflectionInfo(prefix,o,superClass,objectType,expectedToString);
			if(result != null){
				return result;
			}
		}

		return null;
	}
}
