/*
 * Fills Jersey resource-method parameters marked with JSONParam from the request's JSON body.
 * getValueProvider returns a function per annotated parameter; that function parses the body once,
 * caches the tree as a request property, follows the annotation's keys as a path of object fields,
 * and converts the node it reaches to the parameter's raw type. Unannotated parameters get null
 * instead of a function.
 */
package jp.galsarel.enterprise.ws.jersey.jackson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.function.Function;

import javax.ws.rs.ext.Provider;

import jp.galsarel.enterprise.ws.JSONParam;

import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.spi.internal.ValueParamProvider;

@Provider
public class JSONParamProvider implements ValueParamProvider {
  /**
   * Request property key for the cached body tree, qualified by the class name to keep it apart
   * from other properties.
   */
  private static final String ENTITY_PROPERTY_NAME = JSONParamProvider.class.getName() + ".Entity";
  private ObjectMapper mapper;

  public JSONParamProvider() {
    this.mapper = new ObjectMapper();
  }

  @Override
  @SuppressWarnings("unchecked")
  public Function<ContainerRequest, ?> getValueProvider(Parameter parameter) {
    if (!parameter.isAnnotationPresent(JSONParam.class)) return null;

    JSONParam jsonParam = parameter.getAnnotation(JSONParam.class);
    // Keys form a path, e.g. {"user","id"} reads body.user.id.
    String[] keys = jsonParam.value();

    return (ContainerRequest request) -> {
      // The parsed body is cached on the request so every parameter reuses it.
      JsonNode entity = (JsonNode)request.getProperty(ENTITY_PROPERTY_NAME);
      if (entity == null) {
        request.bufferEntity();
        try {
          InputStream in = request.getEntityStream();
          if (in != null) entity = this.mapper.readTree(in);
          // If readTree yields null, MissingNode is cached instead so later parameters see a
          // non-null entry and skip reparsing.
          if (entity == null) entity = MissingNode.getInstance();
        } catch (IOException ex) {
          throw new UncheckedIOException(ex);
        }
        request.getPropertiesDelegate().setProperty(ENTITY_PROPERTY_NAME, entity);
      }

      // An absent or literal-null body makes every such parameter null.
      if (entity instanceof MissingNode || entity instanceof NullNode) {
        return null;
      }

      JsonNode value = entity;
      for (String key : keys) {
        value = value.get(key);
        // A missing field at any step ends the walk, e.g. keys {"a","b"} on {"a":{}} give null.
        if (value == null) return null;
      }
      Class<?> type = parameter.getRawType();

      if (type.isEnum()) {
        // Matches the constant by exact name; an unknown name throws IllegalArgumentException.
        return Enum.valueOf((Class<Enum>)type, value.asText());
      } else if (type.equals(String.class)) {
        return value.asText();
      } else if (type.equals(int.class)) {
        // Jackson's asInt coerces, so non-numeric text becomes 0 rather than failing.
        return value.asInt();
      } else if (type.equals(Integer.class)) {
        return value.asInt();
      } else if (type.equals(long.class)) {
        return value.asLong();
      } else if (type.equals(Long.class)) {
        return value.asLong();
      } else if (type.equals(boolean.class)) {
        return value.asBoolean();
      } else if (type.equals(Boolean.class)) {
        return value.asBoolean();
      } else if (type.equals(double.class)) {
        return value.asDouble();
      } else if (type.equals(Double.class)) {
        return value.asDouble();
      } else if (type.equals(LocalDateTime.class)) {
        // Expects ISO local text; anything else throws DateTimeParseException.
        return LocalDateTime.parse(value.asText());
      } else if (type.equals(LocalDate.class)) {
        return LocalDate.parse(value.asText());
      } else if (JsonNode.class.isAssignableFrom(type)) {
        return value;
      } else {
        // Any other type is bound from the subtree by Jackson databinding.
        return this.mapper.convertValue(value, type);
      }
    };
  }

  @Override
  public ValueParamProvider.Priority getPriority() {
    return ValueParamProvider.Priority.NORMAL;
  }
}
