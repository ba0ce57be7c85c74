package com.mivorio.dev710560.app757509;

/**
 * How podcasts are played. STREAM plays a remote file straight from its url. Its ordinal is the
 * value of the "extra.PLAYER_TYPE" extra of the audio service intents.
 */
public enum PlayerType
{
	STREAM
}
