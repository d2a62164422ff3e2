/*
 * Runs a Jersey server on localhost port 8080 whose one POST resource at the root path reads four
 * parameters from keys of the JSON body, one of them two keys deep. The config method is shared
 * with the tests, which register another resource on it.
 */
package jp.galsarel.enterprise.ws.jersey.jackson;

import java.net.URI;
import java.time.LocalDate;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import jp.galsarel.enterprise.ws.JSONParam;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

// An example application: a Jersey server on localhost that registers JSONParamProvider.
public class Example {
  @Path("/")
  public static class Greeting {
    @POST
    @Produces("text/plain")
    public String greet(@JSONParam("name") String name, @JSONParam({"address", "city"}) String city,
        @JSONParam("age") Integer age, @JSONParam("since") LocalDate since) {
      // A missing value arrives as null and prints as "null", as the test absentValuesGiveNull
      // expects.
      return name + " from " + city + ", " + age + ", since " + since + "\n";
    }
  }

  public static ResourceConfig config() {
    // The provider is registered beside the resource so that the @JSONParam parameters get values.
    return new ResourceConfig(Greeting.class, JSONParamProvider.class);
  }

  public static void main(String[] args) {
    JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:8080/"), config());
    System.out.println("Listening on http://localhost:8080/");
  }
}
