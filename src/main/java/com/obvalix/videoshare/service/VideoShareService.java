/*
 * Acts as the app's single hub between its screens and a remote web server: it builds relative
 * request paths, fetches them over HTTP or HTTPS with blocking reads, parses the
 * delimiter-separated text replies into users, sites, books and resources, and caches the results.
 * One shared instance holds the logged-in user, the cached lists and references to the activity
 * and four section fragments, and the activity must be registered through its setter before
 * preferences, resources or dialogs are used. The book, search and history methods read the
 * current user's ids, so login must succeed first. After each fetch, the matching fragment is told
 * to refresh if it is registered, and server or parse errors are shown as dialogs. Play history is
 * kept in private shared preferences per user, newest first, capped at thirty slots.
 */
package com.obvalix.videoshare.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import com.obvalix.videoshare.MainActivity;
import com.obvalix.videoshare.MainSectionFragment;
import com.obvalix.videoshare.R;
import com.obvalix.videoshare.model.Book;
import com.obvalix.videoshare.model.HistoryItem;
import com.obvalix.videoshare.model.Resource;
import com.obvalix.videoshare.model.Site;
import com.obvalix.videoshare.model.User;
import com.obvalix.videoshare.util.DialogFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class VideoShareService {
	/** settings file */
	public static final String SETTING_FILE = "iwin649_video_share";
	/**
	 * Used with the user id appended, so each user keeps their own selected site.
	 */
	public static final String KEY_SAVED_SITE_ID = "siteId";
	public static final String KEY_VIDEO_URL = "videoUrl";
	public static final String KEY_RESOURCE_ID = "resourceId";
	/**
	 * Push registration token read by login and sent as the token parameter only when one has been
	 * saved.
	 */
	public static final String KEY_REG_ID = "registration_id";
	/** the push project's sender id; the real number isn't known here, so this one is a placeholder */
	public static final String PUSH_SENDER_ID = "000000000000";
	public static final String EMAIL_ADMIN = "support@media-portal.example";

	/** key to store history list */
	public static final String KEY_SAVED_HISTORY_ITEM = "historyItem";
	/**
	 * Fixed device label placed as the last field of the text encoded by getResourceUrl.
	 */
	public static final String DEVICE_ID = "Android";
	/** server host name */
	public static final String HOST_NAME = "www.media-portal.example";
	public static final String HOST_NAME_OTHER = "192.168.0.101";
	/**
	 * Any value other than the exact string default makes getHostName return HOST_NAME_OTHER; the
	 * field is mutable and is read on every request.
	 */
	public static String HOST_MODE = "default";
	/**
	 * Scheme placed before the host by getUrl and getFullUrl; with https the connection is an
	 * HttpsURLConnection and receives the TLS settings below.
	 */
	public static String PROTOCOL = "https";
	/**
	 * Field separator in server replies and stored history entries; it contains no regex
	 * metacharacters, so split matches it literally.
	 */
	public static final String DELIMITER = "<#>";
	/**
	 * Record separator passed to split as a regex: the escaped hyphen makes it match the three
	 * characters <->, so a reply a<->b splits into two records.
	 */
	public static final String LINE_BREAK = "<\\->";

	static {
		// Runs once when the class loads and replaces the thread policy with one that permits
		// everything; getUrl does blocking network reads on whatever thread calls it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	/**
	 * Built lazily by prepFactory under the class lock and then shared by every HTTPS connection.
	 */
	private static SSLSocketFactory factory = null;
	private final static DelegatingHostnameVerifier DELEGATING_HOSTNAME_VERIFIER = new DelegatingHostnameVerifier();

	/**
	 * Returns the shared socket factory, creating it on first use from a TLS context initialised
	 * with null managers, which makes the provider use its default key and trust material;
	 * synchronized so two first callers cannot both build it. The connection argument is not
	 * consulted.
	 */
	private static synchronized SSLSocketFactory prepFactory(HttpsURLConnection httpsConnection) throws NoSuchAlgorithmException, KeyStoreException,
			KeyManagementException {
		if (factory == null) {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, null, null);
			factory = ctx.getSocketFactory();
		}
		return factory;
	}

	/**
	 * Only HTTPS connections are changed; plain HTTP ones pass through untouched. Failure to build
	 * the TLS context propagates to the caller.
	 */
	public static void applyTlsSettings(HttpURLConnection conn) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
			httpsConnection.setSSLSocketFactory(prepFactory(httpsConnection));
			httpsConnection.setHostnameVerifier(DELEGATING_HOSTNAME_VERIFIER);
		}
	}

	public static String getHostName() {
		if ("default".equals(HOST_MODE)) {
			return HOST_NAME;
		} else {
			return HOST_NAME_OTHER;
		}
	}

	/**
	 * Configures the connection but does not connect; the request is sent when getUrl asks for the
	 * input stream.
	 */
	private static HttpURLConnection openGetConnection(URL url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		applyTlsSettings(connection);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Content-Type", "text/html");
		return connection;
	}

	/**
	 * Created eagerly when the class loads, after the static block above, so the thread policy is
	 * already in place.
	 */
	private static VideoShareService instance = new VideoShareService();

	public static VideoShareService singleton() {
		return instance;
	}

	/**
	 * Must be set before any method that reads resources or preferences or shows a dialog through
	 * it, since those dereference it without a null check.
	 */
	private MainActivity mainActivity;

	/**
	 * Any of these may be null; every notification below checks before calling.
	 */
	private MainSectionFragment mainFragment;
	private MainSectionFragment searchFragment;
	private MainSectionFragment resultFragment;
	private MainSectionFragment historyFragment;

	private User currentUser = null;
	/**
	 * Set from currentUser != null by login and cleared by logout; setLogin can change it
	 * independently of the user.
	 */
	private boolean login = false;
	/**
	 * logout and clearHistory empty these in place, so anyone holding the same list objects also
	 * sees them emptied.
	 */
	private List<Book> bookList = null;
	private List<Resource> resourceList = null;
	private List<HistoryItem> historyList = null;
	private List<Site> channelList = null;

	public VideoShareService() {
	}

	public String getResourceString(int resourceId) {
		Resources res = mainActivity.getResources();
		String message = res.getString(resourceId);
		return message;
	}

	/**
	 * A null value is ignored rather than removing the key; commit writes synchronously.
	 */
	public void saveStringValue(String theKey, String theValue) {
		SharedPreferences conf = mainActivity.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
		if (theValue != null) {
			SharedPreferences.Editor editor = conf.edit();
			editor.putString(theKey, theValue);
			editor.commit();
		}
	}

	public String readStringValue(String theKey) {
		SharedPreferences conf = mainActivity.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
		String value = conf.getString(theKey, null);
		return value;
	}

	/**
	 * Null counts as an error, so a missing reply takes the error path; an empty string does not,
	 * which is why callers also check the length.
	 */
	public boolean isError(String theContent) {
		boolean isError = true;
		if (theContent != null) {
			isError = theContent.startsWith("error:");
		}
		return isError;
	}

	public void showMessage(Context context, int titleId, int messageId) {
		String title = context.getResources().getString(titleId);
		DialogFactory.showMessage(context, title, messageId);
	}

	public void showMessage(Context context, int titleId, String message) {
		String title = context.getResources().getString(titleId);
		DialogFactory.showMessage(context, title, message);
	}

	/**
	 * Drops the first six characters, the length of the error: prefix, and shows the rest;
	 * theError must be at least that long, or substring throws.
	 */
	public void handleError(Context context, String title, String theError) {
		String message = theError.substring("error:".length());
		DialogFactory.showMessage(context, title, message);
	}

	/**
	 * Substitutes the generic unexpected-error text for null, and titles the dialog with the error
	 * label.
	 */
	public void handleError(String theError) {
		Resources res = mainActivity.getResources();

		if (theError == null) {
			theError = res.getString(R.string.error_unexpected_error);
		}

		String title = res.getString(R.string.label_error);
		handleError(mainActivity, title, theError);
	}

	public void handleError(int id) {
		Resources res = mainActivity.getResources();
		String message = res.getString(id);
		handleError(message);
	}

	/**
	 * Keeps the action bar's navigation item and the view pager page in step; does nothing until
	 * the activity is registered.
	 */
	public void selectTab(int index) {
		if (mainActivity != null) {
			mainActivity.getActionBar().setSelectedNavigationItem(index);
			mainActivity.getViewPager().setCurrentItem(index);
		}
	}

	/**
	 * Only indexes 0 and 1 map to fragments with a keyboard; any other index does nothing.
	 */
	public void hideKeyboard(int index) {
		if (index == 0) {
			if (mainFragment != null) {
				mainFragment.hideKeyboard();
			}
		} else if (index == 1) {
			if (searchFragment != null) {
				searchFragment.hideKeyboard();
			}
		}
	}

	public String getFullUrl(String theUrl) {
		return String.format("%s://%s%s", PROTOCOL, getHostName(), theUrl);
	}

	/**
	 * Returns the whole body as text, or the network-error resource text if any exception occurs,
	 * so callers never get null from here.
	 */
	public String getUrl(String theUrl) {
		URL url = null;
		HttpURLConnection conn = null;
		BufferedReader reader = null;

		// Preset so that the failure path needs no further assignment.
		String theContent = getResourceString(R.string.error_network_error);
		try {
			String theFullUrl = String.format("%s://%s%s", PROTOCOL, getHostName(), theUrl);

			url = new URL(theFullUrl);
			conn = openGetConnection(url);
			// Decodes the body with the platform default charset.
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			// Reads in chunks of 8192 characters until read returns -1; a zero count appends
			// nothing.
			char[] buffer = new char[8192];
			StringBuilder theBuilder = new StringBuilder();
			while (true) {
				int count = reader.read(buffer);
				if (count < 0) {
					break;
				}
				if (count > 0) {
					theBuilder.append(buffer, 0, count);
				}
			}
			theContent = theBuilder.toString();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "internet error", e);
		} finally {
			// Closing the reader and disconnecting happen on success and on failure alike.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(getClass().getSimpleName(), "internet error", e);
				}
			}

			if (conn != null) {
				conn.disconnect();
			}
		}

		return theContent;
	}

	/**
	 * Clears the user and lists before notifying each registered fragment, so fragments that read
	 * state during doLogout already see it empty.
	 */
	public void logout() {
		this.currentUser = null;
		if (bookList != null) {
			bookList.clear();
		}

		if (resourceList != null) {
			resourceList.clear();
		}

		if (historyList != null) {
			historyList.clear();
		}

		if (channelList != null) {
			channelList.clear();
		}

		this.login = false;

		if (mainFragment != null) {
			mainFragment.doLogout();
		}

		if (searchFragment != null) {
			searchFragment.doLogout();
		}

		if (resultFragment != null) {
			resultFragment.doLogout();
		}

		if (historyFragment != null) {
			historyFragment.doLogout();
		}
	}

	/**
	 * Returns the parsed user or null. An error reply falls through and sets currentUser to null
	 * and login to false, but the early null returns for empty, short or malformed replies leave
	 * the previous user in place.
	 */
	public User login(String theEmail, String thePassword) {
		User theUser = null;

		String theUrl = null;

		try {
			theUrl = String.format("/vshare/login.php?email=%s&password=%s", URLEncoder.encode(theEmail, "UTF-8"), URLEncoder.encode(thePassword, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return theUser;
		}

		String deviceId = getDeviceId();
		if (deviceId != null && deviceId.length() > 0) {
			// The device id is appended without URL encoding.
			theUrl = theUrl + "&deviceId=" + deviceId;
		}

		String regId = readStringValue(KEY_REG_ID);
		if (regId != null) {
			try {
				theUrl = theUrl + "&dType=a&token=" + URLEncoder.encode(regId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// ignore it
			}
		}

		String content = getUrl(theUrl);
		if (isError(content)) {
			handleError(content);
		} else {
			// An empty reply passes isError, so it is caught here as a network error.
			if (content.length() == 0) {
				handleError(R.string.error_network_error);
				return null;
			}

			// Split without a limit, so trailing empty fields are dropped; eight fields are
			// required: user id, type, session id, site list, last login time, play count, limit
			// and status, in that order.
			String[] values = content.split(DELIMITER);
			if (values.length < 8) {
				handleError(R.string.error_unexpected_error);
				return null;
			}

			theUser = new User();
			int i = 0;

			theUser.setEmail(theEmail);
			theUser.setUserId(values[i++]);
			theUser.setUserType(values[i++]);
			theUser.setSessionId(values[i++]);
			String siteString = values[i++];
			// Sites are separated by <!>, and each holds id, name and description separated by
			// <|>; the -1 limit keeps empty trailing parts, so 7<|>Main<|> still gives three
			// parts, the last one empty.
			String[] siteValues = siteString.split("<!>");
			for (int j = 0; j < siteValues.length; j++) {
				String siteValue = siteValues[j];
				String[] siteParts = siteValue.split("<\\|>", -1);
				if (siteParts.length < 3) {
					handleError(R.string.error_unexpected_error);
					return null;
				}
				Site site = new Site();
				site.setSiteId(siteParts[0]);
				site.setSiteName(siteParts[1]);
				site.setDescription(siteParts[2]);
				theUser.getSites().add(site);
				// The first site becomes the default selection.
				if (j == 0) {
					theUser.setSiteId(site.getSiteId());
				}
			}
			theUser.setLastLoginTime(values[i++]);
			theUser.setPlayCount(values[i++]);
			theUser.setPlayCountLimit(values[i++]);
			theUser.setUserStatus(values[i++]);

			// verify if the saved site id still valid
			String key = String.format("%s_%s", KEY_SAVED_SITE_ID, theUser.getUserId());
			String siteId = readStringValue(key);
			if (siteId != null) {
				int index = theUser.getSiteIndex(siteId);
				if (index >= 0) {
					theUser.setSiteId(siteId);
				} else {
					saveStringValue(key, theUser.getSiteId());
				}
			} else {
				saveStringValue(key, theUser.getSiteId());
			}
			// Copied into a new ArrayList, so later changes to the user's site list do not alter
			// the channel list.
			channelList = new ArrayList<Site>(theUser.getSites());
		}

		this.currentUser = theUser;
		this.login = this.currentUser != null;

		if (mainFragment != null) {
			mainFragment.refreshControlStatus();
		}

		if (searchFragment != null) {
			searchFragment.refreshControlStatus();
		}

		// Restarts paging at 0 and clears the previous search URL before the redraw.
		if (resultFragment != null) {
			resultFragment.setStartPage(0);
			resultFragment.setSearchUrl("");
			resultFragment.refreshControlStatus();
		}

		if (historyFragment != null) {
			historyFragment.refreshControlStatus();
		}

		return theUser;
	}

	/**
	 * Returns null when nobody is logged in or on any error, and an empty list for an empty reply.
	 */
	public List<Book> listBooks() {
		List<Book> ret = new ArrayList<Book>();
		if (currentUser == null) {
			ret = null;
		} else {
			String theUrl = String.format("/vshare/list_books.php?siteId=%s&userId=%s", currentUser.getSiteId(), currentUser.getUserId());
			String content = getUrl(theUrl);
			if (isError(content)) {
				handleError(content);
				return null;
			}

			if (content.length() > 0) {
				// Each record needs id, name and description; a single short record discards the
				// whole list and shows an error.
				String[] bookValues = content.split(LINE_BREAK);
				for (int i = 0; i < bookValues.length; i++) {
					String[] values = bookValues[i].split(DELIMITER, -1);
					if (values.length < 3) {
						handleError(R.string.error_unexpected_error);
						return null;
					}

					Book theBook = new Book();
					theBook.setBookId(values[0]);
					theBook.setBookName(values[1]);
					theBook.setDescription(values[2]);
					ret.add(theBook);
				}
			}

			// Cached only on success, then the search fragment is asked to redraw its book list.
			this.bookList = ret;
			if (searchFragment != null) {
				searchFragment.refreshBookList();
			}
		}

		return ret;
	}

	public void refreshChannelList(List<Site> channelList) {
		if (searchFragment != null) {
			searchFragment.refreshChannelList();
		}
	}

	/**
	 * String.valueOf turns a null password into the text null before encoding. Only the exact
	 * reply OK counts as success; any other reply without the error: prefix is reported as
	 * unexpected. A logged-in user is required for the user id.
	 */
	public boolean changePassword(String theOldPassword, String theNewPassword) {
		boolean changed = false;

		String encodedOldPassword;
		String encodedNewPassword;
		try {
			encodedOldPassword = URLEncoder.encode(String.valueOf(theOldPassword), "UTF-8");
			encodedNewPassword = URLEncoder.encode(String.valueOf(theNewPassword), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return changed;
		}

		String theUrl = String.format("/vshare/change_password.php?userId=%s&oldPassword=%s&newPassword=%s", currentUser.getUserId(), encodedOldPassword,
				encodedNewPassword);

		String content = getUrl(theUrl);
		if (isError(content)) {
			handleError(content);
		} else {
			if ("OK".equals(content)) {
				changed = true;
			} else {
				handleError(R.string.error_unexpected_error);
			}
		}

		return changed;
	}

	/**
	 * Sends the literal text NULL for the unused book and page parameters; the user ids are read
	 * here, before searchResourceByUrl's own null check, so a logged-in user is required.
	 */
	public List<Resource> searchResource(String theKeyword) {
		List<Resource> resourceList = null;
		String encodedKeyword = null;
		try {
			encodedKeyword = URLEncoder.encode(theKeyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return resourceList;
		}

		String theUrl = String.format("/vshare/search_resource.php?mode=Keyword&siteId=%s&userId=%s&keyword=%s&bookId=NULL&pageNo=NULL",
				currentUser.getSiteId(), currentUser.getUserId(), encodedKeyword);
		resourceList = searchResourceByUrl(theUrl, true);
		return resourceList;
	}

	public List<Resource> searchResource(Book theBook, String thePageNo) {
		String theUrl = String.format("/vshare/search_resource.php?mode=Book&siteId=%s&userId=%s&keyword=NULL&bookId=%s&pageNo=%s",
				currentUser.getSiteId(), currentUser.getUserId(), theBook.getBookId(), thePageNo);
		return searchResourceByUrl(theUrl, true);
	}

	/**
	 * Uses the given site's id rather than the user's selected one.
	 */
	public List<Resource> searchResource(Site theSite) {
		String theUrl = String.format("/vshare/search_resource.php?mode=Site&siteId=%s&userId=%s&keyword=NULL&bookId=NULL&pageNo=NULL",
				theSite.getSiteId(), currentUser.getUserId());
		return searchResourceByUrl(theUrl, true);
	}

	/**
	 * Returns null when nobody is logged in, on an error reply or on a malformed record; otherwise
	 * caches and returns the list, which is empty for an empty reply.
	 */
	public List<Resource> searchResourceByUrl(String theUrl, boolean resetPageNo) {
		List<Resource> resourceList = null;

		if (currentUser == null) {
			return resourceList;
		}

		String content = getUrl(theUrl);
		if (isError(content)) {
			handleError(content);
		} else {
			resourceList = new ArrayList<Resource>();
			if (content.length() > 0) {
				String[] resourceValues = content.split(LINE_BREAK);
				for (int i = 0; i < resourceValues.length; i++) {
					String[] values = resourceValues[i].split(DELIMITER, -1);
					// Records need five fields: id, name, description, source and thumbnail URL;
					// one shorter record abandons the whole reply.
					if (values.length < 5) {
						handleError(R.string.error_unexpected_error);
						resourceList = null;
						return resourceList;
					}

					int j = 0;
					Resource theResource = new Resource();
					theResource.setResourceId(values[j++]);
					theResource.setResourceName(values[j++]);
					theResource.setDescription(values[j++]);
					theResource.setSource(values[j++]);
					theResource.setThumbnailUrl(values[j++]);

					resourceList.add(theResource);
				}
			}

			this.resourceList = resourceList;
			if (resultFragment != null) {
				resultFragment.refreshResourceList();
				// When true, the result fragment restarts at page 0 and gets this URL and fresh
				// page-button states; pass false to keep the current paging.
				if (resetPageNo) {
					resultFragment.setStartPage(0);
					resultFragment.setSearchUrl(theUrl);
					resultFragment.resetPageButtonState();
				}
			}
		}

		return resourceList;
	}

	/**
	 * Returns the raw reply, or an empty string after showing the error dialog.
	 */
	public String displayVideo(String theUrl) {
		String content = getUrl(theUrl);
		if (isError(content)) {
			handleError(content);
			content = "";
		}
		return content;
	}

	/**
	 * Joins the resource id, user id, session id and DEVICE_ID with single spaces, Base64-encodes
	 * the result and reverses it. Example: if the joined text were ab, its unpadded Base64 YWI
	 * would be sent as IWY. A logged-in user is required.
	 */
	public String getResourceUrl(String resourceId) {
		String theContent = String.format("%s %s %s %s", resourceId, currentUser.getUserId(), currentUser.getSessionId(), DEVICE_ID);
		String requestId = getBase64String(theContent);
		requestId = new StringBuilder(requestId).reverse().toString();

		return String.format("/vshare/show_video_o2.php?requestId=%s", requestId);
	}

	private String getBase64String(String input) {
		// NO_PADDING drops the trailing = signs and NO_WRAP keeps the output on one line; getBytes
		// uses the platform default charset.
		byte[] base64Bytes = Base64.encode(input.getBytes(), Base64.DEFAULT | Base64.NO_PADDING | Base64.NO_WRAP);
		return new String(base64Bytes);
	}

	/**
	 * Reads slots upward from 0 under keys such as 42.historyItem3 and stops at the first missing
	 * slot or after 30, so a gap hides every later slot. A malformed entry yields an empty list
	 * and an error dialog. With no user logged in, the list is empty.
	 */
	public List<HistoryItem> makeHistoryList() {
		List<HistoryItem> historyList = new ArrayList<HistoryItem>();
		if (currentUser != null) {
			String userId = currentUser.getUserId();
			for (int i = 0; i < 30; i++) {
				String key = String.format("%s.%s%d", userId, KEY_SAVED_HISTORY_ITEM, i);
				String value = readStringValue(key);
				if (value == null) {
					break;
				}

				String[] values = value.split(DELIMITER, -1);
				if (values.length < 5) {
					historyList = new ArrayList<HistoryItem>();
					handleError(R.string.error_unexpected_error);
					return historyList;
				}

				int j = 0;
				HistoryItem theHistoryItem = new HistoryItem();
				theHistoryItem.setResourceId(values[j++]);
				theHistoryItem.setResourceName(values[j++]);
				theHistoryItem.setDescription(values[j++]);
				theHistoryItem.setLastPlayTime(values[j++]);
				theHistoryItem.setSource(values[j++]);
				historyList.add(theHistoryItem);
			}
		}

		return historyList;
	}

	/**
	 * Writes at most the first 30 items, in list order, to slots 0 to 29, joining the five fields
	 * with DELIMITER; slots beyond the list's size keep their old values. A logged-in user is
	 * required when the list is not empty.
	 */
	public void saveHistoryList(List<HistoryItem> historyList) {
		if (historyList != null) {
			for (int i = 0; i < historyList.size() && i < 30; i++) {
				HistoryItem historyItem = historyList.get(i);
				String value = String.format("%s%s%s%s%s%s%s%s%s", historyItem.getResourceId(), DELIMITER, historyItem.getResourceName(), DELIMITER,
						historyItem.getDescription(), DELIMITER, historyItem.getLastPlayTime(), DELIMITER, historyItem.getSource());
				String key = String.format("%s.%s%d", currentUser.getUserId(), KEY_SAVED_HISTORY_ITEM, i);
				saveStringValue(key, value);
			}
		}
	}

	/**
	 * Removes all 30 slot keys for the current user, committing each removal separately, then
	 * empties the cached list in place.
	 */
	public void clearHistory() {
		SharedPreferences conf = mainActivity.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
		if (currentUser != null) {
			String userId = currentUser.getUserId();
			for (int i = 0; i < 30; i++) {
				String key = String.format("%s.%s%d", userId, KEY_SAVED_HISTORY_ITEM, i);
				SharedPreferences.Editor editor = conf.edit();
				editor.remove(key);
				editor.commit();
			}
		}

		if (historyList != null) {
			historyList.clear();
		}
	}

	/**
	 * Reloads history from storage, removes the first entry with the same resource id, and inserts
	 * the resource at the front stamped with the current local time. Example: with 30 stored
	 * entries and a new id, the list grows to 31; all 31 stay cached, but only the first 30 are
	 * saved, so the oldest drops out of storage.
	 */
	public void addHistoryItem(Resource theResource) {
		List<HistoryItem> historyList = makeHistoryList();

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		HistoryItem theHistoryItem = null;
		int i;

		for (i = 0; i < historyList.size() && i < 30; i++) {
			theHistoryItem = historyList.get(i);
			if (theResource.getResourceId().equals(theHistoryItem.getResourceId())) {
				historyList.remove(i);
				break;
			}
		}

		Date now = new Date();
		String nowText = dateFormat.format(now);

		HistoryItem newHistoryItem = new HistoryItem();
		newHistoryItem.setResourceId(theResource.getResourceId());
		newHistoryItem.setResourceName(theResource.getResourceName());
		newHistoryItem.setDescription(theResource.getDescription());
		newHistoryItem.setSource(theResource.getSource());
		newHistoryItem.setLastPlayTime(nowText);

		historyList.add(0, newHistoryItem);

		this.historyList = historyList;
		if (historyFragment != null) {
			historyFragment.refreshHistoryList();
		}

		saveHistoryList(this.historyList);
	}

	/**
	 * Replaces the cached list with the stored history and redraws the history fragment if it is
	 * registered.
	 */
	public void loadHistory() {
		this.historyList = makeHistoryList();
		if (historyFragment != null) {
			historyFragment.refreshHistoryList();
		}
	}

	/**
	 * Returns the text between the first boundary1 at or after startPoint and the next boundary2
	 * after it, or null if either is missing. Example: a[b]c with [ and ] from 0 finds [ at 1,
	 * starts at 2, finds ] at 3 and returns b.
	 */
	public String fetchValue(String theText, String boundary1, String boundary2, int startPoint) {
		String value = null;
		int[] ranges = new int[2];

		ranges[0] = theText.indexOf(boundary1, startPoint);
		if (ranges[0] >= 0) {
			ranges[0] = ranges[0] + boundary1.length();
			ranges[1] = theText.indexOf(boundary2, ranges[0]);
			if (ranges[1] >= 0) {
				value = theText.substring(ranges[0], ranges[1]);
			}
		}

		return value;
	}

	/**
	 * Builds an app-specific URI by prefixing a fixed scheme to the resource id.
	 */
	public String getYoutubeUrl(String resourceId) {
		return String.format("vnd.youtube:%s", resourceId);
	}

	/**
	 * Returns Build.SERIAL; login sends it only when it is non-empty.
	 */
	private String getDeviceId() {
		return Build.SERIAL;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public MainSectionFragment getMainFragment() {
		return mainFragment;
	}

	public void setMainFragment(MainSectionFragment mainFragment) {
		this.mainFragment = mainFragment;
	}

	public MainSectionFragment getSearchFragment() {
		return searchFragment;
	}

	public void setSearchFragment(MainSectionFragment searchFragment) {
		this.searchFragment = searchFragment;
	}

	public MainSectionFragment getResultFragment() {
		return resultFragment;
	}

	public void setResultFragment(MainSectionFragment resultFragment) {
		this.resultFragment = resultFragment;
	}

	public MainSectionFragment getHistoryFragment() {
		return historyFragment;
	}

	public void setHistoryFragment(MainSectionFragment historyFragment) {
		this.historyFragment = historyFragment;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public List<Book> getBookList() {
		return bookList;
	}

	public void setBookList(List<Book> bookList) {
		this.bookList = bookList;
	}

	public List<Resource> getResourceList() {
		return resourceList;
	}

	public void setResourceList(List<Resource> resourceList) {
		this.resourceList = resourceList;
	}

	public List<HistoryItem> getHistoryList() {
		return historyList;
	}

	public void setHistoryList(List<HistoryItem> historyList) {
		this.historyList = historyList;
	}

	public List<Site> getChannelList() {
		return channelList;
	}

	public void setChannelList(List<Site> channelList) {
		this.channelList = channelList;
	}

	/**
	 * Looks up the default verifier of HttpsURLConnection on each check, so any later change to
	 * that default also applies to these connections.
	 */
	private static final class DelegatingHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}
}
