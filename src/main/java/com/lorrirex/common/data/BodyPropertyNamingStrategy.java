/*
 * Jackson naming strategy that emits one of DataParam's two body properties under the JSON name
 * body, choosing which by the mix-in registered for DataParam in the mapper's config. Fields,
 * getters and setters all go through convert, and any name it returns null for falls back to the
 * default strategy's name.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;

/**
 * bodyString/bodyData属性名转化为body
 *
 */
public class BodyPropertyNamingStrategy extends PropertyNamingStrategy{
	private static final long serialVersionUID = -4532097446472900780L;

	@Override
	public String nameForField(MapperConfig<?> config, AnnotatedField field,
			String defaultName) {
		String name = convert(config, defaultName);
		return name != null ? name : super.nameForField(config, field, defaultName);
	}

	@Override
	public String nameForGetterMethod(MapperConfig<?> config,
			AnnotatedMethod method, String defaultName) {
		String name = convert(config, defaultName);
		return name != null ? name : super.nameForGetterMethod(config, method, defaultName);
	}

	@Override
	public String nameForSetterMethod(MapperConfig<?> config,
			AnnotatedMethod method, String defaultName) {
		String name = convert(config, defaultName);
		return name != null ? name : super.nameForSetterMethod(config, method, defaultName);
	}
	
	private String convert(MapperConfig<?> config, String defaultName){
		// With mix-in BodyDataFilter, bodyString becomes body; with BodyStringFilter, bodyData
		// becomes body; any other name or mix-in returns null, so the caller keeps its default.
		if((defaultName.equals("bodyString") && config.findMixInClassFor(DataParam.class) == BodyDataFilter.class)
				|| (defaultName.equals("bodyData") && config.findMixInClassFor(DataParam.class) == BodyStringFilter.class)){
			return "body";
		}else{
			return null;
		}
	}
}
