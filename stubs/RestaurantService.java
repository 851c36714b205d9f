// Stand-in for the restaurant web service, which can't be had here: a JDK HttpServer on
// 127.0.0.1, at the port of the app's address setting, answering GetRestaurants?AppID=N with
// the restaurants of a data file whose AppID is N.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;

public class RestaurantService {
	protected HttpServer server;
	
	public RestaurantService(String address, final String file) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(address).getPort()), 0);
		server.createContext("/GetRestaurants", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String appId = exchange.getRequestURI().getQuery().replaceAll(".*\\bAppID=(\\d+).*", "$1");
				JSONArray answer = new JSONArray();
				try {
					JSONArray restaurants = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
					for(int x = 0; x < restaurants.length(); x++) {
						if(restaurants.getJSONObject(x).optString("AppID").equals(appId))
							answer.put(restaurants.getJSONObject(x));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				byte[] body = answer.toString().getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}
	
	public void stop() {
		server.stop(0);
	}
}
