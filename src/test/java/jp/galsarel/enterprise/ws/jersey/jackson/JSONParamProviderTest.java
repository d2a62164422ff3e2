/*
 * Drives an in-memory Jersey ApplicationHandler, built from Example's config plus a test resource,
 * by posting raw bodies and checking the text each resource method returns. The post helper wraps
 * the body in a UTF-8 stream, hands the request to the handler and waits on its future. As a
 * result, a failure while handling the request surfaces as an ExecutionException. The tests cover
 * conversion to declared types, nested key paths, absent values, a bare annotation taking the
 * whole body beside a query parameter, and bad input.
 */
package jp.galsarel.enterprise.ws.jersey.jackson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import jp.galsarel.enterprise.ws.JSONParam;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.junit.Test;

public class JSONParamProviderTest {
  public enum Color { RED }

  @Path("test")
  public static class Resource {
    @POST
    @Path("types")
    public String types(@JSONParam("s") String s, @JSONParam("i") int i, @JSONParam("bi") Integer bi,
        @JSONParam("l") long l, @JSONParam("bl") Long bl, @JSONParam("b") boolean b,
        @JSONParam("bb") Boolean bb, @JSONParam("d") double d, @JSONParam("bd") Double bd,
        @JSONParam("e") Color e, @JSONParam("date") LocalDate date,
        @JSONParam("time") LocalDateTime time, @JSONParam("node") JsonNode node,
        @JSONParam("node") java.util.List<?> list) {
      // The order of concatenation fixes the expected string, e.g. i=1 and bi=2 give "12" right
      // after "x".
      return s + i + bi + l + bl + b + bb + d + bd + e + date + time + node + list;
    }

    @POST
    public String body(@JSONParam JsonNode body, @QueryParam("q") String q) {
      return body + " " + q;
    }
  }

  /**
   * Adding Resource to Example's config serves both "/" (Greeting) and "/test" from one static
   * handler.
   */
  private static final ApplicationHandler handler =
      new ApplicationHandler(Example.config().register(Resource.class));

  private static ContainerResponse post(String uri, String body) throws Exception {
    // The request URI is resolved against the base "/", and no headers are set, so the body
    // carries no declared content type.
    ContainerRequest request = new ContainerRequest(URI.create("/"), URI.create(uri), "POST", null,
        new MapPropertiesDelegate(), null);
    request.setEntityStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    return handler.apply(request).get();
  }

  @Test
  public void convertsFieldsToDeclaredTypes() throws Exception {
    // The quoted "2" and "true" show string values converted to the boxed Integer and Boolean
    // types.
    String body = "{\"s\":\"x\",\"i\":1,\"bi\":\"2\",\"l\":3,\"bl\":4,\"b\":true,\"bb\":\"true\",\"d\":1.5,"
        + "\"bd\":2.5,\"e\":\"RED\",\"date\":\"2026-01-02\",\"time\":\"2026-01-02T03:04\",\"node\":[1]}";
    assertEquals("x1234truetrue1.52.5RED2026-01-022026-01-02T03:04[1][1]", post("/test/types", body).getEntity());
  }

  @Test
  public void followsNestedPath() throws Exception {
    assertEquals("Ann from Kyoto, 30, since 2020-04-01\n",
        post("/", "{\"name\":\"Ann\",\"address\":{\"city\":\"Kyoto\"},\"age\":30,\"since\":\"2020-04-01\"}").getEntity());
  }

  @Test
  public void absentValuesGiveNull() throws Exception {
    String none = "null from null, null, since null\n";
    // The key is "town", so the path address/city finds nothing, and every other key is missing
    // too.
    assertEquals(none, post("/", "{\"address\":{\"town\":\"Kyoto\"}}").getEntity());
    // An empty body gives the same all-null result as a body lacking every key.
    assertEquals(none, post("/", "").getEntity());
  }

  @Test
  public void bareParamTakesWholeBodyBesideQueryParam() throws Exception {
    // The whole body is printed back as compact JSON, and the query parameter is still read
    // alongside it.
    assertEquals("{\"a\":[1]} q1", post("/test?q=q1", "{\"a\":[1]}").getEntity());
  }

  @Test
  public void badEnumAndBadJsonFailTheRequest() {
    // In memory the failure reaches the caller; a container answers it with status 500.
    assertEquals(IllegalArgumentException.class, assertThrows(ExecutionException.class,
        () -> post("/test/types", "{\"e\":\"BLUE\"}")).getCause().getClass());
    assertEquals(UncheckedIOException.class,
        assertThrows(ExecutionException.class, () -> post("/", "{name")).getCause().getClass());
  }
}
