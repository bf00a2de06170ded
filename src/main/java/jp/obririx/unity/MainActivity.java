package jp.obririx.unity;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

/**
 * The app's launcher activity: Unity's player activity with the billing wrapper.
 */
public class MainActivity extends KonamiIabUnityPlayerActivity {
}
