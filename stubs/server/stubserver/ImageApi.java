package stubserver;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;

/**
 * Stand-in for the tracking platform's HTTP API (not the real server): the login and splash
 * images that the invite reply names. Each path of the data file's "images" object
 * ({"color":"RRGGBB","width":w,"height":h}) is served as a solid PNG made here.
 */
final class ImageApi {

	private ImageApi() {
	}

	static void register(TrackingServer server) {
		final JSONObject images = server.data().root.optJSONObject("images");
		if (images == null) return;
		for (Iterator<String> paths = images.keys(); paths.hasNext(); ) {
			final String path = paths.next();
			server.route(path, call -> call.send(200, "image/png", png(images.getJSONObject(path))));
		}
	}

	private static byte[] png(JSONObject spec) throws Exception {
		BufferedImage image = new BufferedImage(spec.optInt("width", 1), spec.optInt("height", 1),
				BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(Integer.parseInt(spec.optString("color", "FFFFFF"), 16)).getRGB();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
