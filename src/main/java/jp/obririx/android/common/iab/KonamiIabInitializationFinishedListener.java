package jp.obririx.android.common.iab;

/**
 * Called once when billing setup has finished; the game hands it in to initializeIAB.
 */
public interface KonamiIabInitializationFinishedListener {
	void onInitializationFinished(boolean isIabAvailable);
}
