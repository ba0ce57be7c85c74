package com.mivorio.dev710560.app757509;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Test harness of an Audio screen (Audio273861 and every other): serves its remote tracks, feed
 * and status page on localhost:8765 with external storage mounted, opens the screen from the home
 * screen, and stands in for the system in running the services the screen binds and starts.
 */
class Audio273861Screen<A extends MivorioActivity>
{
	static final int PORT = 8765;
	static final String REMOTE = "http://localhost:8765/audio/tone_c.wav";
	static final String LIVE = "http://localhost:8765/live";
	/** Every track plays for 1:30 under ShadowMediaPlayer, after preparing at once. */
	static final int DURATION = 90000;

	final Application app = RuntimeEnvironment.getApplication();
	/** Path on the server -> body; a missing path answers 404. */
	final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
	final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	final HttpServer server;
	/** When set, a body is sent half at first and the rest once the gate opens. */
	volatile CountDownLatch gate;

	AudioService audioService;
	final Class<A> type;
	/** The screen's own Audio<N>_PlaylistManager. */
	final Class<? extends IntentService> managerType;
	IntentService manager;
	AudioCacheService cacheService;
	A screen;
	ActivityController<Activity000> home;
	ActivityController<A> controller;
	/** The last MediaPlayer that AudioService made. */
	ShadowMediaPlayer player;

	@SuppressWarnings("unchecked")
	Audio273861Screen(Class<A> type) throws Exception
	{
		this.type = type;
		managerType = (Class<? extends IntentService>)Class.forName(type.getName() + "_PlaylistManager");
		feed("Episode One");
		pages.put("/audio/tone_c.wav", new byte[20000]);
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			byte[] body = pages.get(path);
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null)
			{
				OutputStream out = exchange.getResponseBody();
				out.write(body, 0, body.length / 2);
				out.flush();
				if (gate != null)
				{
					try
					{
						gate.await();
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
				}
				out.write(body, body.length / 2, body.length - body.length / 2);
				out.close();
			}
			exchange.close();
		});
		server.start();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
	}

	/** Serves a feed whose episodes (remote tracks) have the given titles. */
	void feed(String... episodes)
	{
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Evening Podcast</title>");
		for (String episode : episodes)
		{
			rss.append("<item><title>").append(episode).append("</title><description>An episode.</description>")
					.append("<enclosure url=\"http://localhost:8765/audio/").append(episode.hashCode()).append(".mp3\" type=\"audio/mpeg\"/></item>");
		}
		pages.put("/feed.xml", rss.append("</channel></rss>").toString().getBytes());
	}

	/** Closes the screens, so that no receiver they registered outlives the test, and the server. */
	void stop()
	{
		if (controller != null)
		{
			controller.pause().stop().destroy();
			home.pause().stop().destroy();
		}
		if (gate != null)
		{
			gate.countDown();
		}
		server.stop(0);
	}

	/**
	 * Opens the screen from the home screen with its services at hand, and runs its LOAD ->
	 * NOT_FOUND -> EXPAND start-up until the playlist shows.
	 */
	Audio273861Screen<A> open()
	{
		audioService = Robolectric.buildService(AudioService.class).create().get();
		manager = Robolectric.buildIntentService(managerType).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));

		home = Robolectric.buildActivity(Activity000.class).setup();
		ListView list = (ListView)home.get().findViewById(R.id.list);
		int position = java.util.Arrays.asList(app.getResources().getStringArray(R.array.home_classes)).indexOf(type.getName());
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(app).getNextStartedActivity();
		controller = Robolectric.buildActivity(type, intent).setup();
		screen = controller.get();
		deliver();
		return this;
	}

	ShadowApplication shadowApp()
	{
		return shadowOf(app);
	}

	/** Runs what the main looper holds: posted work and the broadcasts sent so far. */
	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the condition holds, for work done on other threads (AsyncTask, downloads). */
	void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}

	/**
	 * Hands each started service intent to its service, as the system would, until none is left.
	 * IntentServices handle theirs on this thread, each in a new instance.
	 */
	void deliver()
	{
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName()))
			{
				audioService.onStartCommand(intent, 0, 1);
			}
			else if (name.equals(AudioCacheService.class.getName()))
			{
				cacheService.onStartCommand(intent, 0, 1);
			}
			else if (name.equals(managerType.getName()))
			{
				handle(manager, intent);
			}
			else if (name.equals(FileDownloader.class.getName()))
			{
				Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
			}
			else if (name.equals(AudioCacheSaver.class.getName()))
			{
				Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
			}
			else if (name.equals(AudioCacheLoader.class.getName()))
			{
				Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
			}
			else if (name.equals(SetRingtoneService.class.getName()))
			{
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
			}
			idle();
		}
	}

	/** Runs an IntentService's onHandleIntent, which the service declares protected. */
	static void handle(IntentService service, Intent intent)
	{
		try
		{
			Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			method.setAccessible(true);
			method.invoke(service, intent);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Asks for the track info of a row (context menu group 6) and returns the info dialog once it shows. */
	Dialog trackInfo(int position) throws InterruptedException
	{
		Dialog before = ShadowDialog.getLatestDialog();
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		deliver();
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	<T extends View> T view(int id)
	{
		return screen.findViewById(id);
	}

	String text(int id)
	{
		return ((TextView)view(id)).getText().toString();
	}

	boolean shown(int id)
	{
		return view(id).getVisibility() == View.VISIBLE;
	}

	/** The titles on the rows the list shows. */
	List<String> rowTitles()
	{
		RecyclerView recycler = view(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 4000);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < recycler.getChildCount(); ++i)
		{
			titles.add(((TextView)recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	/** Clicks the row of the track at position, as a user taps it. */
	void tapRow(int position)
	{
		rowTitles();
		RecyclerView recycler = view(R.id.recycler);
		recycler.getChildAt(position).performClick();
		deliver();
	}

	void click(int id)
	{
		view(id).performClick();
		deliver();
	}
}
