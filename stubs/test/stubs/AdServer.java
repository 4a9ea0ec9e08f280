// Stand-in for the ad server behind EFUImBannerView (http://ads.example/api/ads/): a small HTTP
// server on 127.0.0.1 serving the V2 banner list it is given, a solid-colour PNG for each banner
// picture, and keeping the query of each purchase report. start() points the JVM's http proxy at it,
// so the code keeps its own host.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class AdServer {
	public static final int BANNER_WIDTH = 320, BANNER_HEIGHT = 50;
	/** Lines of appID^imageURL^percent^appName, as onBannerRequestV2 answers them. */
	public static volatile String bannerList = "";
	public static final List<String> purchases = new CopyOnWriteArrayList<String>();
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/api/ads/onBannerRequestV2", exchange -> answer(exchange, bannerList.getBytes(StandardCharsets.UTF_8)));
			server.createContext("/api/ads/onPurchase", exchange -> {
				purchases.add(exchange.getRequestURI().getRawQuery());
				answer(exchange, new byte[0]);
			});
			server.createContext("/images/", exchange -> {
				BufferedImage image = new BufferedImage(BANNER_WIDTH, BANNER_HEIGHT, BufferedImage.TYPE_INT_RGB);
				Graphics2D graphics = image.createGraphics();
				graphics.setColor(new Color(exchange.getRequestURI().getPath().hashCode()));
				graphics.fillRect(0, 0, BANNER_WIDTH, BANNER_HEIGHT);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				answer(exchange, png.toByteArray());
			});
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
