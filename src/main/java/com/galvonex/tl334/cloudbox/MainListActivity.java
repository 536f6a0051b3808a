/*
 * Hosts one fragment at a time in R.id.main_list_content and swaps it from a drawer list whose row
 * positions equal the section constants and index SECTION_TITLES. onCreate sends a user with no
 * stored OAuth code to the login screen. Otherwise it opens the cloud section, opens a gallery tab
 * after a music-notification redirect, or restores the saved section. mCurrent tracks the fragment
 * shown, and Back, search queries, sorting and row taps are forwarded to it; mSection drives the
 * title, the drawer check and which menu items appear.
 */
package com.galvonex.tl334.cloudbox;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.galvonex.tl334.cloudbox.utility.APLog;
import com.galvonex.tl334.cloudbox.utility.APUtility;

/**
 * The main screen. It shows one list fragment at a time and switches between them from a sliding
 * list of sections; Back, search, sorting and row taps go to the fragment shown.
 */
public class MainListActivity extends UnifiedBaseSlidingMenuActivity
{
	private static final String TAG = MainListActivity.class.getSimpleName();

	/**
	 * Key under which onSaveInstanceState keeps mSection, so the title and drawer check can be
	 * restored.
	 */
	private static final String SECTION_KEY = "section";
	/** Set by NotificationRedirMusicGridActivity: open the gallery tab stored last, not the cloud list. */
	static final String GALLERY_KEY = "gallery";

	// drawer rows; the list sections come first, the gallery tabs next, settings last
	private static final int SECTION_CLOUD = 0;
	private static final int SECTION_RECENT = 1;
	private static final int SECTION_FAVORITE = 2;
	private static final int SECTION_SHARE = 3;
	private static final int SECTION_PRINT_CODE = 4;
	private static final int SECTION_CACHE = 5;
	/**
	 * Gallery tab values 0, 1 and 2 are added to this: MEDIA_TAB 1 gives 7, the video section.
	 */
	private static final int SECTION_PHOTO = 6;
	private static final int SECTION_VIDEO = 7;
	private static final int SECTION_MUSIC = 8;
	private static final int SECTION_SETTINGS = 9;

	/**
	 * Indexed by the section constants, so its order must match them and the drawer rows built
	 * from it.
	 */
	private static final int[] SECTION_TITLES = {
		R.string.main_label_cloud_list, R.string.main_label_recent_list,
		R.string.main_label_favorite_list, R.string.main_label_share_to_me,
		R.string.main_label_printcode_list, R.string.main_label_cache_list,
		R.string.hub_label_photos, R.string.hub_label_videos, R.string.hub_label_music,
		R.string.hub_label_settings
	};

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	/**
	 * The fragment shown; it is null until a section is shown or restored, which is why the
	 * forwarding methods check it.
	 */
	private BaseFragment mCurrent;
	private int mSection = SECTION_CLOUD;

	public MainListActivity()
	{
		super(R.string.main_label_cloud_list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onCreate()");
		}
		super.onCreate(savedInstanceState);

		// Without a stored login the login screen comes first; it opens this screen again once
		// signed in, and a caller waiting for a result gets the login's result.
		if (APUtility.getPreferenceOAuthCode(this) == null)
		{
			startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
			finish();
			return;
		}

		setContentView(R.layout.main_list_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Drawer labels are resolved in section order, so a row's position equals its section
		// number.
		String[] titles = new String[SECTION_TITLES.length];
		for (int i = 0; i < titles.length; i++)
		{
			titles[i] = getString(SECTION_TITLES[i]);
		}
		mDrawerLayout = (DrawerLayout) findViewById(R.id.main_list_drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.main_list_drawer);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, titles));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mDrawerLayout.closeDrawer(mDrawerList);
				showSection(position);
			}
		});

		if (savedInstanceState == null && getIntent().hasExtra(GALLERY_KEY))
		{
			// the music notification's redirect reopens the gallery tab shown last
			showSection(SECTION_PHOTO + APUtility.getPreferenceGalleryTab(this));
		}
		else if (savedInstanceState == null)
		{
			// a fresh start, also the one after a sign-in, checks the account's level before listing
			showSection(SECTION_CLOUD);
			// commit only schedules the replace; running it now attaches the new
			// CloudListFragments before onRefreshCloud is called on it.
			getSupportFragmentManager().executePendingTransactions();
			((CloudListFragments) mCurrent).onRefreshCloud();
		}
		else
		{
			// After recreation the fragment manager has restored the fragment itself, so it is
			// only looked up and no new one is added on top.
			mSection = savedInstanceState.getInt(SECTION_KEY, SECTION_CLOUD);
			mCurrent = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_list_content);
			mDrawerList.setItemChecked(mSection, true);
			getSupportActionBar().setTitle(SECTION_TITLES[mSection]);
		}
	}

	/**
	 * Replaces the shown fragment with a new one of the section; the settings row opens the
	 * settings screen instead.
	 */
	private void showSection(int section)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "showSection(), section=" + section);
		}
		if (section == SECTION_SETTINGS)
		{
			// Settings is not a section: the previous row is checked again, and mSection, the
			// title and the fragment stay as they are.
			mDrawerList.setItemChecked(mSection, true);
			startActivity(new Intent(this, SettingActivity.class));
			return;
		}
		BaseFragment fragment;
		switch (section)
		{
			case SECTION_RECENT:
				fragment = new RecentListFragments();
				break;
			case SECTION_FAVORITE:
				fragment = new FavoriteListFragments();
				break;
			case SECTION_SHARE:
				fragment = new ShareListFragments();
				break;
			case SECTION_PRINT_CODE:
				fragment = new PrintCodeListFragments();
				break;
			case SECTION_CACHE:
				fragment = new CacheListFragments();
				break;
			case SECTION_PHOTO:
				fragment = new ImageGridFragment();
				break;
			case SECTION_VIDEO:
				fragment = new MediaGridFragment();
				break;
			case SECTION_MUSIC:
				fragment = new MusicGridFragment();
				break;
			default:
				// Any other value, SECTION_CLOUD included, shows the cloud list; section is reset
				// so SECTION_TITLES is indexed in range, e.g. 12 becomes 0.
				section = SECTION_CLOUD;
				fragment = new CloudListFragments();
				break;
		}
		mSection = section;
		mCurrent = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.main_list_content, fragment).commit();
		mDrawerList.setItemChecked(section, true);
		getSupportActionBar().setTitle(SECTION_TITLES[section]);
		// Reruns onPrepareOptionsMenu so that search and sorting follow the new section.
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Counts this screen as visible to the cast manager; onPause takes the count back, so the
		// two calls must stay paired.
		CastApplication.getCastManager(this).incrementUiCounter();
	}

	@Override
	protected void onPause()
	{
		CastApplication.getCastManager(this).decrementUiCounter();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(SECTION_KEY, mSection);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onNewIntent()");
		}
		super.onNewIntent(intent);
		// Keeps getIntent in step with the intent just delivered.
		setIntent(intent);
		handleNewIntent(intent);
	}

	@Override
	public void handleNewIntent(Intent intent)
	{
		String query = intent.getStringExtra(SearchManager.QUERY);
		// Only a search intent with a query reaches the fragment; other intents are ignored here.
		if (Intent.ACTION_SEARCH.equals(intent.getAction()) && query != null && mCurrent != null)
		{
			mCurrent.onSearchRequest(query);
		}
	}

	@Override
	public boolean onListViewClick(int position, int viewId, int top, ImageView indicator)
	{
		return mCurrent != null && mCurrent.onListViewClick(position, viewId, top, indicator);
	}

	@Override
	public void onBackPressed()
	{
		// Back closes an open drawer first; otherwise the fragment may consume it, and only when
		// it does not, or no fragment is shown, does the activity handle it.
		if (mDrawerLayout.isDrawerOpen(mDrawerList))
		{
			mDrawerLayout.closeDrawer(mDrawerList);
		}
		else if (mCurrent == null || !mCurrent.onBackClick())
		{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.cloud_list_activity, menu);
		// Places the cast button in the media_route_menu_item slot of the inflated menu.
		CastApplication.getCastManager(this).addMediaRouterButton(menu, R.id.media_route_menu_item);
		return true;
	}

	/**
	 * Runs before the fragments' own onPrepareOptionsMenu, which may hide more. The toolbar of
	 * the list holds refresh, new and upload; search and sorting belong to the list sections.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Sections 0 through 5 are lists; for 6 to 8, the gallery grids, search and sorting are
		// hidden.
		boolean list = mSection <= SECTION_CACHE;
		menu.findItem(R.id.cloud_list_refresh).setVisible(false);
		menu.findItem(R.id.cloud_list_new).setVisible(false);
		menu.findItem(R.id.cloud_list_upload).setVisible(false);
		menu.findItem(R.id.cloud_list_search).setVisible(list);
		menu.findItem(R.id.cloud_list_sorting).setVisible(list);
		menu.findItem(R.id.cloud_list_close).setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (Constants.LOG_DEBUG)
		{
			APLog.d(TAG, "onOptionsItemSelected()");
		}
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Home opens the drawer from the start edge, or closes it when it is open.
				if (mDrawerLayout.isDrawerOpen(mDrawerList))
				{
					mDrawerLayout.closeDrawer(mDrawerList);
				}
				else
				{
					mDrawerLayout.openDrawer(GravityCompat.START);
				}
				return true;
			case R.id.cloud_list:
				showSection(SECTION_CLOUD);
				return true;
			case R.id.cache_list:
				showSection(SECTION_CACHE);
				return true;
			case R.id.cloud_list_search:
				// Opens the system search; a submitted query delivered through onNewIntent arrives
				// as an ACTION_SEARCH intent, which handleNewIntent passes to the fragment.
				onSearchRequested();
				return true;
			case R.id.cloud_list_sorting:
				if (mCurrent != null)
				{
					// Sorting is left to the fragment shown.
					mCurrent.onSortingRequest();
				}
				return true;
			case R.id.cloud_settings:
				startActivity(new Intent(this, SettingActivity.class));
				return true;
			case R.id.cloud_list_close:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
