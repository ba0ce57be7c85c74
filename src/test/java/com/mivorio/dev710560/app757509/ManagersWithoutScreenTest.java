/*
 * Checks seven playlist managers through reflection alone. For each screen number it saves a
 * one-track playlist to app storage and sends a LOAD intent for that file, with a one-day maximum
 * age, to a newly created service. It then reads back the status the manager stored. Class and
 * action names are built from the number at run time, so a screen without a matching manager class
 * fails with ClassNotFoundException and not at compile time.
 */
package com.mivorio.dev710560.app757509;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * The playlist managers whose screen is not in the sources: each takes its load request, loads a
 * stored playlist and reports FRESH, and reports NOT_FOUND for a file that is not there.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagersWithoutScreenTest
{
	/**
	 * Screen numbers that build each manager's class name, LOAD action and playlist file name;
	 * adding a number here is enough to cover another manager.
	 */
	static final int[] SCREENS = { 273855, 273859, 273868, 273870, 273884, 273887, 273897 };

	final Application app = RuntimeEnvironment.getApplication();

	@SuppressWarnings("unchecked")
	PlaylistStatus load(int screen, String filename) throws Exception
	{
		// The cast is unchecked, so a class that is not an IntentService fails only when
		// buildIntentService uses it.
		Class<? extends IntentService> type = (Class<? extends IntentService>)Class.forName("com.mivorio.dev710560.app757509.Audio" + screen + "_PlaylistManager");
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio" + screen + ".PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
		// 86400000 ms is one day, so a file saved moments before counts as fresh.
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		Audio273861Screen.handle(Robolectric.buildIntentService(type).create().get(), intent);
		for (Method method : type.getDeclaredMethods())
		{
			// The status reader is found by signature, not by name: it returns PlaylistStatus and
			// takes exactly one ContextWrapper parameter. Invoking it with a null target needs it
			// to be static.
			if (method.getReturnType() == PlaylistStatus.class && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == ContextWrapper.class)
			{
				method.setAccessible(true);
				return (PlaylistStatus)method.invoke(null, app);
			}
		}
		throw new AssertionError("no status of " + type);
	}

	@Test
	public void eachLoadsAStoredPlaylistAndReportsItsStatus() throws Exception
	{
		for (int screen : SCREENS)
		{
			String filename = "Audio" + screen + "_playlist.json";
			Playlist playlist = new Playlist.PlaylistExpander("Audio" + screen + "/playlist", "Saved").expand(
					new String[] { "one.wav" }, new String[] { "One" }, new String[] { "" }, new String[] { "asset" }).build();
			new Playlist.PlaylistLoader(playlist).save(app, filename);

			// The FRESH check must come first, because the second load, of a file that is not
			// there, overwrites the stored status with NOT_FOUND.
			assertEquals("Audio" + screen, PlaylistStatus.FRESH, load(screen, filename));
			assertEquals("Audio" + screen, PlaylistStatus.NOT_FOUND, load(screen, "missing.json"));
		}
	}
}
