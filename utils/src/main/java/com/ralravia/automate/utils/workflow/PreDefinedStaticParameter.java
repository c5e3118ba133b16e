/*
 * A StaticParameter with no behavior of its own. Each constructor passes name, value, and optional
 * description and regex straight to the matching StaticParameter constructor.
 */
package com.ralravia.automate.utils.workflow;

public class PreDefinedStaticParameter extends StaticParameter{
	public PreDefinedStaticParameter(String name, String value) {
		super(name,value);
	}

	public PreDefinedStaticParameter(String name, String value, String description, String regex){
		super(name,value,description,regex);
	}
	
	public PreDefinedStaticParameter(String name, String value, String description){
		super(name,value,description);
	}
}
