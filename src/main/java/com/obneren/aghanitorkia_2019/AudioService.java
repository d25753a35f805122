package com.obneren.aghanitorkia_2019;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist in the background.
 */
public class AudioService extends Service {

	/** The player's state; screens read it by name(). */
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
