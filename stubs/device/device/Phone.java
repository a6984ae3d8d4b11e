// Device stand-in: the phone's own parts that the app asks for: photos in MediaStore, a location with its city, the system crop screen.
package device;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.baidu.location.LocationClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** What the device's script lines `gallery`, `location` and `crop` do. */
class Phone {

	/**
	 * MediaStore's images: content://media/external/images/media and .../internal/... as one SQLite
	 * table (Robolectric's own fake MediaStore lists the external images under internal too).
	 */
	public static class MediaProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, volume TEXT, _data TEXT, _display_name TEXT,"
					+ " bucket_display_name TEXT, mime_type TEXT, width INTEGER, height INTEGER, date_added INTEGER, date_modified INTEGER)");
			return true;
		}

		private static String volume(Uri uri) {
			return uri.getPathSegments().get(0);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
			args[0] = volume(uri);
			if (selectionArgs != null) {
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			}
			return db.query("images", projection, "volume = ?" + (selection == null ? "" : " AND (" + selection + ")"),
					args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			values.put("volume", volume(uri));
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
		}

		/**
		 * Deletes nothing and always reports zero rows, whereas the real MediaStore provider
		 * removes the matching images and returns how many it removed.
		 */
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		/**
		 * Changes nothing and always reports zero rows, whereas the real MediaStore provider
		 * updates the matching images and returns how many it changed.
		 */
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "vnd.android.cursor.dir/image";
		}
	}

	/** `gallery <n>`: n new photos (small PNGs in DCIM/Camera) that MediaStore lists, as the media scanner adds them. */
	static String gallery(int count) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		ContentProviderClient client = app.getContentResolver().acquireContentProviderClient("media");
		ContentProvider media = client == null ? null : client.getLocalContentProvider();
		if (client != null) {
			client.close();
		}
		if (!(media instanceof MediaProvider)) {
			media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		}
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = media.query(images, new String[] {"count(_id)"}, null, null, null);
		int taken = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		long now = System.currentTimeMillis() / 1000;
		for (int i = 1; i <= count; i++) {
			File file = new File(dir, String.format(Locale.US, "IMG_%04d.png", taken + i));
			BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.getHSBColor((taken + i) * 0.13f, 0.5f, 0.9f));
			g.fillRect(0, 0, 320, 240);
			g.setColor(Color.DARK_GRAY);
			g.drawString("Photo " + (taken + i), 20, 120);
			g.dispose();
			ImageIO.write(image, "png", file);
			ContentValues values = new ContentValues();
			values.put("_data", file.getPath());
			values.put("_display_name", file.getName());
			values.put("bucket_display_name", "Camera");
			values.put("mime_type", "image/png");
			values.put("width", 320);
			values.put("height", 240);
			values.put("date_added", now + taken + i);
			values.put("date_modified", now + taken + i);
			media.insert(images, values);
		}
		return "(" + (taken + count) + " photos in the gallery)";
	}

	/** `location <lat> <lng> <city>`: the device's last known location, and the city its geocoder finds there. */
	static String location(double latitude, double longitude, String city) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		Address address = new Address(Locale.getDefault());
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		address.setLocality(city);
		shadowOf(LocationClient.getGeocoder(app)).setFromLocation(Collections.singletonList(address));
		return "(the device is at " + latitude + "," + longitude + " in " + city + ")";
	}

	/**
	 * `crop`: the system crop screen (com.android.camera.action.CROP) that the app opened: crops the
	 * picture's centre square to outputX x outputY into the "output" file, and answers RESULT_OK.
	 */
	static void crop(Intent intent) throws IOException {
		Bitmap source;
		try (InputStream in = new FileInputStream(intent.getData().getPath())) {
			source = BitmapFactory.decodeStream(in);
		}
		int side = Math.min(source.getWidth(), source.getHeight());
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
		Bitmap out = Bitmap.createScaledBitmap(square, intent.getIntExtra("outputX", side), intent.getIntExtra("outputY", side), true);
		Uri output = intent.getParcelableExtra("output");
		File file = new File(output.getPath());
		file.getParentFile().mkdirs();
		try (OutputStream stream = new FileOutputStream(file)) {
			out.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		}
	}
}
