package jp.galsarel.enterprise.ws;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Marks a resource-method parameter that JSONParamProvider fills from the JSON request body.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface JSONParam {
  // The path of keys into the body; none means the whole body.
  String[] value() default {};
}
