package com.privotec.measuremap.main;

/**
 * The offline maps screen, opened from the download notifications of
 * tiles.TileFetcherIntentService.
 */
public class MapOfflinerActivity extends BaseActivity {
}
