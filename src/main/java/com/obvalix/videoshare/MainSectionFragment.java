/*
 * Builds and runs one of four main-screen sections, chosen by the section number argument: login
 * and account (0), search (1), results (2) and history (3). onCreateView inflates the matching
 * layout and looks up every widget id. Ids that the layout lacks come back null, so each listener
 * and refresh method either checks for null or only runs from a control in that same layout. Every
 * action goes through the shared VideoShareService singleton; searches then switch to the results
 * tab with selectTab(2). Paging reuses the stored searchUrl and startPage, and thumbnails are
 * downloaded on a background task that updates a row only if the row's tag still matches.
 */
package com.obvalix.videoshare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvalix.videoshare.model.Book;
import com.obvalix.videoshare.model.HistoryItem;
import com.obvalix.videoshare.model.Resource;
import com.obvalix.videoshare.model.Site;
import com.obvalix.videoshare.model.User;
import com.obvalix.videoshare.service.VideoShareService;
import com.obvalix.videoshare.util.DialogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Fragment for one section of the main screen: login, search, results or history,
 * chosen by the section number argument.
 */
public class MainSectionFragment extends Fragment {
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	public static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Preference key for the last login id; doLogin stores it, and onCreateView and sendEmail read
	 * it back.
	 */
	public static final String KEY_USER_ID = "USER_ID";
	
	/**
	 * Result count treated as one full page. More results than this raise the too-many-videos
	 * message, and exactly this many enables the next-page button.
	 */
	private static final int PAGE_SIZE = 50;

	/**
	 * Shared service instance used by every action and refresh; it also supplies the main activity
	 * that serves as context for adapters, dialogs and intents.
	 */
	VideoShareService service = VideoShareService.singleton();
	/**
	 * Section number from the arguments, 0 to 3; it picks the layout and which list is filled on
	 * creation.
	 */
	int position;
	
	/**
	 * Widget references; only those in the current section's layout are non-null after
	 * onCreateView.
	 */
	Button buttonLogin;
	Button buttonLogout;
	Button buttonPlayLimit;
	Button buttonChangePassword;
	Button buttonSignup;
	Button buttonEmail;
	TextView textViewTestUser;
	TextView textViewPlayCount;
	TextView textViewSite;
	Spinner spinnerSites;
	EditText editTextUserId;
	EditText editTextPassword;
	EditText editTextKeyword;
	ListView listViewBook;
	ListView listViewChannel;
	Button buttonSearchKeyword;
	Button buttonSearchBook;
	Button buttonSearchChannel;
	ListView listViewResult;
	ListView listViewHistory;
	Button buttonPageUp;
	Button buttonPageDown;
	Button buttonClearHistory;
	EditText editTextPageNumber;
	ArrayAdapter<Site> siteAdapter;
	ArrayAdapter<Book> bookAdapter;
	/**
	 * -1 means no book is chosen, and doSearchBook refuses to search until a row click sets it;
	 * refreshBookList resets it to -1.
	 */
	int bookSelectedIndex = -1;
	ArrayAdapter<Site> channelAdapter;
	/**
	 * -1 means no channel is chosen; a channel row click sets it and starts the search at once,
	 * and refreshChannelList resets it to -1.
	 */
	int channelSelectedIndex = -1;
	ArrayAdapter<Resource> resourceAdapter;
	ArrayAdapter<HistoryItem> historyAdapter;
	private Dialog dialogChangePassword;
	/**
	 * True when a stored login id exists, is not the built-in test account and this is section 0;
	 * while logged out it hides the test-user notice.
	 */
	boolean userRegistered = false;
	/**
	 * Zero-based page offset of the current search, changed by doPage and setStartPage; 0 disables
	 * the previous-page button.
	 */
	int startPage = 0;
	/**
	 * URL of the last search, which doPage extends with a startPage parameter.
	 */
	String searchUrl = "";
	
	public MainSectionFragment() {
		// A retained instance keeps fields such as the selection indexes, startPage and searchUrl
		// across configuration changes; the views themselves are rebuilt in onCreateView.
		setRetainInstance(true);
	}

	/**
	 * Downloads and decodes an image on the calling thread, so it must run off the main thread, as
	 * LoadImagefromUrl does. It returns null for a malformed URL, an I/O error or data
	 * BitmapFactory cannot decode, and errors are only printed.
	 */
	public Bitmap loadBitmap(String url) {
		Bitmap bitmap = null;
		try {
			URL newurl = new URL(url);
			// try-with-resources closes the stream even when decoding throws.
			try (InputStream in = newurl.openConnection().getInputStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return bitmap;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		position = bundle.getInt(ARG_SECTION_NUMBER);

		int layoutId = -1;
		// Section number to layout: 0 main, 1 search, 2 result, 3 history.
		switch (position) {
		case 0:
			layoutId = R.layout.fragment_main;
			break;
		case 1:
			layoutId = R.layout.fragment_search;
			break;
		case 2:
			layoutId = R.layout.fragment_result;
			break;
		case 3:
			layoutId = R.layout.fragment_history;
			break;
		default:
			break;
		}
		View rootView = inflater.inflate(layoutId, container, false);

		// Each layout holds only some of these ids, so most of these fields stay null in any one
		// section.
		editTextUserId = (EditText) rootView.findViewById(R.id.editTextUserId);
		editTextPassword = (EditText) rootView.findViewById(R.id.editTextPassword);
		buttonLogin = (Button) rootView.findViewById(R.id.buttonLogin);
		buttonLogout = (Button) rootView.findViewById(R.id.buttonLogout);
		buttonPlayLimit = (Button) rootView.findViewById(R.id.buttonPlayLimit);
		buttonChangePassword = (Button) rootView.findViewById(R.id.buttonChangePassword);
		buttonSignup = (Button) rootView.findViewById(R.id.buttonSignUp);
		buttonEmail = (Button) rootView.findViewById(R.id.buttonEmail);
		textViewTestUser = (TextView) rootView.findViewById(R.id.TextTestUser);
		textViewPlayCount = (TextView) rootView.findViewById(R.id.textPlayCount);
		textViewSite = (TextView) rootView.findViewById(R.id.textSite);
		spinnerSites = (Spinner) rootView.findViewById(R.id.spinnerSites);
		editTextKeyword = (EditText) rootView.findViewById(R.id.editTextKeyword);
		listViewBook = (ListView) rootView.findViewById(R.id.listViewBook);
		editTextPageNumber = (EditText) rootView.findViewById(R.id.editTextPageNumber);
		buttonSearchKeyword = (Button) rootView.findViewById(R.id.buttonSearchKeyword); 
		buttonSearchBook = (Button) rootView.findViewById(R.id.buttonSearchBook); 
		listViewChannel = (ListView) rootView.findViewById(R.id.listViewChannel);
		buttonSearchChannel = (Button) rootView.findViewById(R.id.buttonSearchChannel); 
		listViewResult = (ListView) rootView.findViewById(R.id.listViewResult);
		listViewHistory = (ListView) rootView.findViewById(R.id.listViewHistory);
		buttonPageUp = (Button) rootView.findViewById(R.id.buttonPageUp); 
		buttonPageDown = (Button) rootView.findViewById(R.id.buttonPageDown); 
		buttonClearHistory = (Button) rootView.findViewById(R.id.buttonClearHistory); 
		
		// Only layouts that contain an ad view get one; an ad is requested only for section 0.
		AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
			
		if(buttonLogout != null){
			buttonLogout.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					service.logout();
					// After the service logs out, the main activity is finished, closing the
					// screen.
					service.getMainActivity().finish();
				}
			});
		}

		if(buttonLogin != null){
			buttonLogin.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					doLogin();
				}
			});
		}

		if(buttonPlayLimit != null){
			buttonPlayLimit.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					doPlayLimit();
				}
			});
		}

		if(buttonSearchKeyword != null){
			buttonSearchKeyword.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					doSearchKeyword();
				}
			});
		}

		if(buttonSearchBook != null){
			buttonSearchBook.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					doSearchBook();
				}
			});
		}

		if(buttonSearchChannel != null){
			buttonSearchChannel.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					doSearchChannel();
				}
			});
		}
		
		if(buttonChangePassword != null){
			buttonChangePassword.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					doChangePassword();
				}
			});
		}
		
		if(buttonSignup != null){
			buttonSignup.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					doSignup();
				}
			});
		}
		
		if(buttonEmail != null){
			buttonEmail.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					doEmail();
				}
			});
		}
		
		if(buttonPageUp != null){
			buttonPageUp.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Page up moves startPage back by one and page down moves it forward by one.
					doPage(-1);
				}
			});
		}
		
		if(buttonPageDown != null){
			buttonPageDown.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					doPage(1);
				}
			});
		}
		
		if(buttonClearHistory != null){
			buttonClearHistory.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					doClearHistory();
				}
			});
		}

		if(spinnerSites != null){
			// getView reuses the drop-down row view so the closed spinner looks like a list row,
			// then sets the site name as its text instead of the default toString text.
			siteAdapter = new ArrayAdapter<Site>(service.getMainActivity(), android.R.layout.simple_spinner_item){
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getDropDownView(position, convertView, parent);
					if(view != null){
						Site site = getItem(position);
						if (site != null) {
							TextView textView = (TextView) view;
							if(textView != null)
								textView.setText(site.getSiteName());
						}
					}
					return view;
				}
			};
			siteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerSites.setAdapter(siteAdapter);	
			spinnerSites.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Selecting a site stores its id on the current user and reloads books only if
					// the id changed. The choice is saved under the saved-site key joined to the
					// user id, e.g. user abc gives the key prefix_abc, so each account keeps its
					// own site.
					String oldSiteId = service.getCurrentUser().getSiteId();
					// The spinner position indexes the user's site list directly; this holds
					// because refreshCurrentSite fills the adapter from that same list in the same
					// order.
					service.getCurrentUser().setSiteId(service.getCurrentUser().getSites().get(position).getSiteId());
					if(!service.getCurrentUser().getSiteId().equals(oldSiteId))
						service.listBooks();
					String siteIdKey = String.format("%s_%s", VideoShareService.KEY_SAVED_SITE_ID, service.getCurrentUser().getUserId());
					service.saveStringValue(siteIdKey, service.getCurrentUser().getSiteId());
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parent) {
			    }
			});
		}
		
		if(listViewBook != null){
			// Book rows inflate the name and description layout when no recycled view is passed,
			// then show the book's name and description.
			bookAdapter = new ArrayAdapter<Book>(service.getMainActivity(), R.layout.search_name_description_row){
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView; 
					if (v == null) {
						LayoutInflater vi = (LayoutInflater)service.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.search_name_description_row, null);
					}
					
					Book book = getItem(position);
					if (book != null) {
						TextView tvName = (TextView) v.findViewById(R.id.textViewName); 
						TextView tvDescription = (TextView) v.findViewById(R.id.textViewDescription);
						tvName.setText(book.getBookName());
						tvDescription.setText(book.getDescription());
					}
					return v;
				}
			};
			listViewBook.setAdapter(bookAdapter);
			listViewBook.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A book click only records the choice; the search runs from the search-book
					// button.
					bookSelectedIndex = position;
				}
			});
		}

		if(listViewChannel != null){
			channelAdapter = new ArrayAdapter<Site>(service.getMainActivity(), R.layout.search_name_description_row){
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView; 
					if (v == null) {
						LayoutInflater vi = (LayoutInflater)service.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.search_name_description_row, null);
					}
					
					Site site = getItem(position);
					if (site != null) {
						TextView tvName = (TextView) v.findViewById(R.id.textViewName); 
						TextView tvDescription = (TextView) v.findViewById(R.id.textViewDescription);
						tvName.setText(site.getSiteName());
						tvDescription.setText(site.getDescription());
					}
					return v;
				}
			};
			listViewChannel.setAdapter(channelAdapter);
			listViewChannel.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					channelSelectedIndex = position;
					doSearchChannel();
				}
			});
		}
		
		if(listViewResult != null){
			// Result rows add a thumbnail to the name and description.
			resourceAdapter = new ArrayAdapter<Resource>(service.getMainActivity(), R.layout.name_description_row){
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView; 
					if (v == null) {
						LayoutInflater vi = (LayoutInflater)service.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.name_description_row, null);
					}
					
					Resource resource = getItem(position);
					if (resource != null) {
						ImageView ivThumbnail = (ImageView) v.findViewById(R.id.imageViewThumbnail);
						
						// "N" marks a resource without a thumbnail; the tag is the URL that a recycled
						// row is to show, so a row that already shows it is not downloaded again
						if(!"N".equals(resource.getThumbnailUrl())){
							if(!resource.getThumbnailUrl().equals(ivThumbnail.getTag())){
								ivThumbnail.setTag(resource.getThumbnailUrl());
								// Clearing the image keeps a recycled row from showing the
								// previous item's picture while the new one loads.
								ivThumbnail.setImageDrawable(null);
								new LoadImagefromUrl().execute(ivThumbnail, resource.getThumbnailUrl());
							}
						}else{
							ivThumbnail.setTag(null);
							ivThumbnail.setImageDrawable(getResources().getDrawable(R.drawable.no_thumbnail));
						}
								
						TextView tvName = (TextView) v.findViewById(R.id.textViewName); 
						TextView tvDescription = (TextView) v.findViewById(R.id.textViewDescription);
						tvName.setText(resource.getResourceName());
						tvDescription.setText(resource.getDescription());
					}
					return v;
				}
			};
			listViewResult.setAdapter(resourceAdapter);
			listViewResult.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A clicked result is added to history before playback. The video activity
					// receives the resource's full URL and its id and is started for a result with
					// request code 1234.
					Resource resource = resourceAdapter.getItem(position);
					service.addHistoryItem(resource);
					String resourceId = resource.getResourceId();
					String url = service.getResourceUrl(resourceId);
					if("O".equals(resource.getSource())){
						Intent intent = new Intent().setClass(service.getMainActivity(), ShowVideoActivity.class);
						intent.putExtra(VideoShareService.KEY_VIDEO_URL, service.getFullUrl(url));
						intent.putExtra(VideoShareService.KEY_RESOURCE_ID, resourceId);
						MainSectionFragment.this.startActivityForResult(intent, 1234);
					}else{
						Intent intent = new Intent().setClass(service.getMainActivity(), ShowVideoActivity.class);
						intent.putExtra(VideoShareService.KEY_VIDEO_URL, service.getFullUrl(url));
						intent.putExtra(VideoShareService.KEY_RESOURCE_ID, resourceId);
						MainSectionFragment.this.startActivityForResult(intent, 1234);
					}
				}
			});
		}
		
		if(listViewHistory != null){
			historyAdapter = new ArrayAdapter<HistoryItem>(service.getMainActivity(), R.layout.history_item_row){
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView; 
					if (v == null) {
						LayoutInflater vi = (LayoutInflater)service.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.history_item_row, null);
					}
					
					HistoryItem historyItem = getItem(position);
					if (historyItem != null) {
						TextView tvName = (TextView) v.findViewById(R.id.textViewName); 
						TextView tvDescription = (TextView) v.findViewById(R.id.textViewDescription);
						TextView tvLastPlayTime = (TextView) v.findViewById(R.id.textViewLastPlayTime);
						tvName.setText(historyItem.getResourceName());
						tvDescription.setText(historyItem.getDescription());
						tvLastPlayTime.setText(getString(R.string.label_play_time) + " " + historyItem.getLastPlayTime());
					}
					return v;
				}
			};
			listViewHistory.setAdapter(historyAdapter);
			listViewHistory.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// History playback builds the URL the same way. Items with source "O" start
					// the video activity without waiting for a result; all others use request code
					// 1234.
					HistoryItem historyItem = historyAdapter.getItem(position);
					String resourceId = historyItem.getResourceId();
					String url = service.getResourceUrl(resourceId);
					if("O".equals(historyItem.getSource())){
						Intent intent = new Intent().setClass(service.getMainActivity(), ShowVideoActivity.class);
						intent.putExtra(VideoShareService.KEY_VIDEO_URL, service.getFullUrl(url));
						intent.putExtra(VideoShareService.KEY_RESOURCE_ID, resourceId);
						MainSectionFragment.this.startActivity(intent);
					}else{
						Intent intent = new Intent().setClass(service.getMainActivity(), ShowVideoActivity.class);
						intent.putExtra(VideoShareService.KEY_VIDEO_URL, service.getFullUrl(url));
						intent.putExtra(VideoShareService.KEY_RESOURCE_ID, resourceId);
						MainSectionFragment.this.startActivityForResult(intent, 1234);
					}
				}
			});
		}

		// Prefills the login field with the last stored id, if there is one.
		String theUserId = service.readStringValue(KEY_USER_ID);
		if(theUserId != null && editTextUserId != null)
			editTextUserId.setText(theUserId);
		
		if(theUserId != null && !"test@test.com".equals(theUserId) && this.position == 0)
			userRegistered = true;
			
		// Fills only the data that belongs to this section.
		if(position == 0){
			refreshCurrentSite();
			refreshPlayCount();

			if (mAdView != null) {
			    AdRequest adRequest = new AdRequest.Builder().build();
			    mAdView.loadAd(adRequest);
			}

		}else if(position == 1){
			// refreshBookList and refreshChannelList both reset their indexes to -1, so the old
			// values are saved and restored to keep a selection made before the view was rebuilt.
			int oldBookIndex = bookSelectedIndex;
			int oldChannelIndex = channelSelectedIndex;
			refreshBookList();
			refreshChannelList();
			bookSelectedIndex = oldBookIndex;
			channelSelectedIndex = oldChannelIndex;
		}else if(position == 2){
			refreshResourceList();
		}else if(position == 3){
			refreshHistoryList();
		}
		// Runs last, so the enabled state of the newly filled views matches the login state.
		refreshControlStatus();
		return rootView;
	}
	
	/**
	 * Clears the text inputs and reloads, from the service, whichever lists this section holds.
	 */
	public void doLogout(){
		if(editTextPassword != null)
			editTextPassword.setText("");
		if(editTextKeyword != null)
			editTextKeyword.setText("");
		if(editTextPageNumber != null)
			editTextPageNumber.setText("");
		if(listViewBook != null)
			refreshBookList();
		if(listViewChannel != null)
			refreshChannelList();
		if(listViewResult != null)
			refreshResourceList();
		if(listViewHistory != null)
			refreshHistoryList();
	}
	
	/**
	 * Requires a trimmed id and a password (the password is not trimmed). If the service returns
	 * null, the screen stays as it is. On success it clears the password, refreshes the site
	 * spinner, the channel list, the play count and the controls, stores the id, and loads books
	 * and history.
	 */
	private void doLogin(){
		String theEmail = editTextUserId.getText().toString();
		String thePassword = editTextPassword.getText().toString();
		if(theEmail == null)
			theEmail = "";
		else
			theEmail = theEmail.trim();
		if(theEmail.length() == 0 || thePassword.length() == 0){
			service.handleError(R.string.error_user_id_password_required);
		}else{
			User theUser = service.login(theEmail, thePassword);
			if(theUser != null){
				editTextPassword.setText("");
				refreshCurrentSite();
				service.refreshChannelList(theUser.getSites());
				refreshPlayCount();
				refreshControlStatus();
				service.saveStringValue(KEY_USER_ID, theEmail);
				service.listBooks();
				service.loadHistory();
				// status "P" requires a password change before continuing
				if("P".equals(theUser.getUserStatus())){
					doChangePassword();
				}else{
					service.selectTab(1);
				}
			}
		}
	}
	
	/**
	 * Shows an information dialog whose text depends on login. A logged-in user sees the message
	 * with their play-count limit filled in; anyone else sees the register or reset-password text.
	 * The positive button opens a mail composer through sendEmail, and the negative button only
	 * closes the dialog.
	 */
	private void doPlayLimit(){
		String labelOK = getString(R.string.label_later);
		String labelEmail = getString(R.string.button_email);

		boolean isLogin = service.isLogin();
		String msg = getString(isLogin ? R.string.message_play_limit : R.string.message_register_reset_password);
		if(isLogin)
			msg = String.format(msg, service.getCurrentUser().getPlayCountLimit());

		AlertDialog.Builder builder = new AlertDialog.Builder(service.getMainActivity());
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, labelOK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, labelEmail, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				sendEmail();
			}
		});
			
		dialog.setTitle(R.string.label_information);
		dialog.setMessage(msg);
		dialog.show();
	}

	/**
	 * Prepares a mail to a fixed address. The subject holds the logged-in user's email; without a
	 * login it holds the stored id, unless that is the test account, and otherwise a placeholder.
	 * The body is the play-limit text when logged in, the register text while the placeholder
	 * remains, and otherwise the reset-password text.
	 */
	private void sendEmail(){
		boolean isLogin = service.isLogin();
		String[] addresses = {"admin@lottoapp.example"};
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String subject = getString(R.string.email_subject_play_limit);
		String email = "<Your Email>";
		if(isLogin)
			email = service.getCurrentUser().getEmail();
		else{
			String theUserId = service.readStringValue(KEY_USER_ID);
			if(theUserId != null && !theUserId.equals("test@test.com"))
				email = theUserId;
		}
		subject = String.format(subject, email);
		String emailText = isLogin ? getString(R.string.email_body_play_limit) : "<Your Email>".equals(email) ? getString(R.string.email_body_register) : getString(R.string.email_body_reset_password);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses); 
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject); 
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
		// createChooser lets the user pick which mail app sends it.
		MainSectionFragment.this.startActivity(Intent.createChooser(emailIntent, getString(R.string.button_email)));			
	}
	
	/**
	 * Requires a non-blank keyword. If the service returns null the tab does not change. Otherwise
	 * the results tab opens, with a warning when results exceed PAGE_SIZE (e.g. 51) or are empty.
	 */
	private void doSearchKeyword(){
		String theKeyword = editTextKeyword.getText().toString().trim();
		if(theKeyword.length() == 0){
			service.handleError(R.string.error_keyword_required);
		}else{
			List<Resource> resultList = service.searchResource(theKeyword);
			if(resultList != null){
				service.selectTab(2);
				if(resultList.size() > PAGE_SIZE)
					service.showMessage(service.getMainActivity(), R.string.label_information, R.string.message_too_may_videos);
				else if(resultList.isEmpty())
					service.showMessage(service.getMainActivity(), R.string.label_information, R.string.message_no_videos_found);
			}
		}
	}
	
	/**
	 * Requires a selected book and a page number that parses as an integer. The parsed value is
	 * discarded and the trimmed text is sent, so " 12 " becomes "12", while "12a" gets the same
	 * error as an empty field. Results are handled as in doSearchKeyword.
	 */
	private void doSearchBook(){
		if(bookSelectedIndex < 0){
			service.handleError(R.string.error_must_choose_book);
		}else{
			String pageNo = editTextPageNumber.getText().toString();
			if(pageNo == null)
				pageNo = "";
			else
				pageNo = pageNo.trim();
			
			if(pageNo.length() == 0){
				service.handleError(R.string.error_page_number_required);
			}else{
				try{
					Integer.parseInt(pageNo);
				}catch(NumberFormatException ex){
					service.handleError(R.string.error_page_number_required);
					return;
				}
				Book book = bookAdapter.getItem(bookSelectedIndex);
				List<Resource> resultList = service.searchResource(book, pageNo);
				if(resultList != null){
					service.selectTab(2);
					if(resultList.size() > PAGE_SIZE)
						service.showMessage(service.getMainActivity(), R.string.label_information, R.string.message_too_may_videos);
					else if(resultList.isEmpty())
						service.showMessage(service.getMainActivity(), R.string.label_information, R.string.message_no_videos_found);
				}
			}
		}
	}
	
	/**
	 * Searches the chosen channel, with the same tab switch and size messages as the other
	 * searches.
	 */
	private void doSearchChannel(){
		if(channelSelectedIndex < 0){
			service.handleError(R.string.error_must_choose_channel);
		}else{
			Site site = channelAdapter.getItem(channelSelectedIndex);
			List<Resource> resultList = service.searchResource(site);
			if(resultList != null){
				service.selectTab(2);
				if(resultList.size() > PAGE_SIZE)
					service.showMessage(service.getMainActivity(), R.string.label_information, R.string.message_too_may_videos);
				else if(resultList.isEmpty())
					service.showMessage(service.getMainActivity(), R.string.label_information, R.string.message_no_videos_found);
			}
		}
	}
	
	/**
	 * Builds a new dialog on each call and keeps it in a field so the listeners can dismiss it.
	 * The checks run in order: old, new and re-entered passwords non-empty after trimming, new
	 * matches re-entered, and new differs from old. The dialog closes only after the service
	 * reports success and the confirmation is acknowledged, or when Cancel is pressed.
	 */
	private void doChangePassword(){
		dialogChangePassword = new Dialog(service.getMainActivity());
		dialogChangePassword.setTitle(R.string.button_change_password);

		View layout = service.getMainActivity().getLayoutInflater().inflate(R.layout.change_password, null);

		dialogChangePassword.setContentView(layout);

		final EditText editTextOldPassword = (EditText) layout.findViewById(R.id.editTextOldPassword);
		final EditText editTextNewPassword = (EditText) layout.findViewById(R.id.editTextNewPassword);
		final EditText editTextReenterPassword = (EditText) layout.findViewById(R.id.editTextReenterPassword);

		Button buttonChangePassword = (Button) layout.findViewById(R.id.buttonChangePassword);
		Button buttonCancel = (Button) layout.findViewById(R.id.buttonCancelChangePassword);
		buttonChangePassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String oldPassword = editTextOldPassword.getText().toString();
				String newPassword = editTextNewPassword.getText().toString();
				String reenterPassword = editTextReenterPassword.getText().toString();

				oldPassword = oldPassword == null ? "" : oldPassword.trim();
				newPassword = newPassword == null ? "" : newPassword.trim();
				reenterPassword = reenterPassword == null ? "" : reenterPassword.trim();

				if (oldPassword.length() == 0) {
					service.handleError(R.string.error_old_password_required);
				} else if (newPassword.length() == 0) {
					service.handleError(R.string.error_new_password_required);
				} else if (reenterPassword.length() == 0) {
					service.handleError(R.string.error_reenter_password_required);
				} else if (!newPassword.equals(reenterPassword)) {
					service.handleError(R.string.error_reenter_password_not_match);
				} else if (newPassword.equals(oldPassword)) {
					service.handleError(R.string.error_new_password_must_different);
				} else {
					if (service.changePassword(oldPassword, newPassword)) {
						String title = service.getMainActivity().getString(R.string.label_information);
						DialogFactory.showMessage(service.getMainActivity(), title, R.string.message_password_changed, false, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialogChangePassword.dismiss();
							}
						});
					}
				}
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogChangePassword.dismiss();
			}
		});
		dialogChangePassword.show();
	}
	
	/**
	 * Opens the sign-up page in a browser. For a logged-in user the email is appended with its '@'
	 * left unencoded, plus a fixed request type.
	 */
	private void doSignup(){
		String url = VideoShareService.PROTOCOL + "://" + "www.clipportal.example" + "/vs/online1.php";
		// A logged-in user's email is appended, URL encoded, so the page opens for that account.
		if(service.isLogin())
			url = url + "?email=" + Uri.encode(service.getCurrentUser().getEmail(), "@") + "&requestType=A";
		// prefer Chrome, fall back to any browser
		try{
			Intent i = new Intent(Intent.ACTION_MAIN);
			// If no activity matches that component, startActivity throws, and the catch opens the
			// URL with a generic view intent instead.
			i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setData(Uri.parse(url));
			startActivity(i);
		}catch (Exception e){
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));   
			startActivity(i);
		}
	}
	
	/**
	 * Prepares a mail to a fixed support address. The subject carries the account email only when
	 * logged in and is empty otherwise; the body is always empty.
	 */
	private void doEmail(){
		String[] addresses = {"support@clipportal.example"};
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String subject = "";
		if(service.isLogin())
			subject = "Account Ref: " + service.getCurrentUser().getEmail();
		String emailText = "";
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses); 
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject); 
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
		MainSectionFragment.this.startActivity(Intent.createChooser(emailIntent, getString(R.string.button_email)));			
	}

	/**
	 * Moves the page and reruns the stored search at the new offset. For example, startPage 2 and
	 * page up gives 1, which requests searchUrl plus "&startPage=1". Button state then follows the
	 * current result count.
	 */
	private void doPage(int offset){
		startPage += offset;
		if(searchUrl != null){
			// The stored URL stays that of the search; each page step adds its own startPage.
			service.searchResourceByUrl(searchUrl + "&startPage=" + startPage, false);
		}
		resetPageButtonState();
	}

	/**
	 * Asks for confirmation only when history has items; confirming clears the service's history
	 * and reloads the list.
	 */
	private void doClearHistory(){
		if(historyAdapter != null && historyAdapter.getCount() > 0){
			String title = service.getMainActivity().getString(R.string.label_clear);
			DialogFactory.showMessage(service.getMainActivity(), title, R.string.message_clear_history, true, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					service.clearHistory();
					refreshHistoryList();
				}
			});
		}
	}
	
	/**
	 * Previous is enabled above page 0. Next is enabled only when the list holds exactly PAGE_SIZE
	 * rows, so 50 rows allows another page and 49 marks the last one.
	 */
	public void resetPageButtonState(){
		buttonPageUp.setEnabled(startPage > 0);
		buttonPageDown.setEnabled(resourceAdapter.getCount() == PAGE_SIZE);
	}
	
	/**
	 * The first parameter is the target ImageView and the second the URL string; the view is kept
	 * so onPostExecute can set the bitmap on the main thread, including a null result, unless the
	 * recycled view has since been given another URL.
	 */
	private class LoadImagefromUrl extends AsyncTask<Object, Void, Bitmap> {
		/**
		 * Set in doInBackground and read in onPostExecute.
		 */
		ImageView ivPreview = null;
		String url = null;
		@Override
		protected Bitmap doInBackground(Object... params) {
			ivPreview = (ImageView) params[0];
			url = (String) params[1];
	        return loadBitmap(url);
	    }
	    @Override
	    protected void onPostExecute(Bitmap result) {
	        super.onPostExecute(result);
	        // The tag check drops a late bitmap for a row that has since been given another URL,
	        // e.g. a row scrolled from item A to item B ignores A's download.
	        if(url.equals(ivPreview.getTag()))
	        	ivPreview.setImageBitmap(result);
	    }
	}
	
	/**
	 * Refills the spinner with the user's sites and selects the user's current index; with no user
	 * it does nothing.
	 */
	public void refreshCurrentSite(){
		User currentUser = service.getCurrentUser();
		if(currentUser != null){
			siteAdapter.clear();
			siteAdapter.addAll(currentUser.getSites());
			siteAdapter.notifyDataSetChanged();
			spinnerSites.setSelection(currentUser.getCurrentSiteIndex());
		}
	}
	
	/**
	 * Logged in: shows the play count through the label format, or blank if the count is null.
	 * Logged out: shows the register or reset-password label.
	 */
	public void refreshPlayCount(){
		if(textViewPlayCount != null){
			if(service.isLogin()){
				User theUser = service.getCurrentUser();
				String playCount = theUser.getPlayCount();
				if(playCount != null){
					String playCountLabel = service.getMainActivity().getString(R.string.label_play_count);
					textViewPlayCount.setText(String.format(playCountLabel, playCount));
				}else{
					textViewPlayCount.setText("");
				}
			}else{
				textViewPlayCount.setText(service.getMainActivity().getString(R.string.label_register_reset_password));
			}
		}
	}

	/**
	 * The selection index is reset because the adapter's positions no longer refer to the same
	 * books.
	 */
	public void refreshBookList(){
		List<Book> bookList = service.getBookList();
		if(listViewBook != null){
			bookAdapter.clear();
			if(bookList != null)
				bookAdapter.addAll(bookList);
			bookAdapter.notifyDataSetChanged();
		}
		bookSelectedIndex = -1;
	}
	
	public void refreshChannelList(){
		List<Site> channelList = service.getChannelList();
		if(listViewChannel != null){
			channelAdapter.clear();
			if(channelList != null)
				channelAdapter.addAll(channelList);
			channelAdapter.notifyDataSetChanged();
		}
		channelSelectedIndex = -1;
	}
	
	/**
	 * Reloads the result rows from the service's current list; a null list leaves it empty.
	 */
	public void refreshResourceList(){
		List<Resource> resourceList = service.getResourceList();
		if(listViewResult != null){
			resourceAdapter.clear();
			if(resourceList != null)
				resourceAdapter.addAll(resourceList);
			resourceAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Reloads the history rows from the service; a null list leaves it empty.
	 */
	public void refreshHistoryList(){
		List<HistoryItem> historyList = service.getHistoryList();
		if(listViewHistory != null){
			historyAdapter.clear();
			if(historyList != null)
				historyAdapter.addAll(historyList);
			historyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Login inputs and the login button are enabled only while logged out; search, result and
	 * history controls only while logged in. The play-limit button, play count, site label and
	 * spinner are hidden here whatever the state. The test-user notice shows only when logged out
	 * and no registered id is stored.
	 */
	public void refreshControlStatus(){
		boolean isLogin = service.isLogin();
		
		if(editTextUserId != null)
			editTextUserId.setEnabled(!isLogin);
		if(editTextPassword != null)
			editTextPassword.setEnabled(!isLogin);

		if(buttonLogin != null)
			buttonLogin.setEnabled(!isLogin);
		if(buttonChangePassword != null)
			buttonChangePassword.setVisibility(isLogin ? View.VISIBLE : View.INVISIBLE);

		if(buttonPlayLimit != null)
			buttonPlayLimit.setVisibility(View.INVISIBLE);
		if(textViewTestUser != null)
			textViewTestUser.setVisibility(!isLogin && !userRegistered ? View.VISIBLE : View.INVISIBLE);
		if(textViewPlayCount != null)
			textViewPlayCount.setVisibility(View.GONE);
		if(textViewSite != null)
			textViewSite.setVisibility(View.GONE);
		if(spinnerSites != null)
			spinnerSites.setVisibility(View.GONE);
			
		if(editTextKeyword != null)
			editTextKeyword.setEnabled(isLogin);
		if(editTextPageNumber != null)
			editTextPageNumber.setEnabled(isLogin);
		if(listViewBook != null)
			listViewBook.setEnabled(isLogin);
		if(buttonSearchKeyword != null)
			buttonSearchKeyword.setEnabled(isLogin);
		if(buttonSearchBook != null)
			buttonSearchBook.setEnabled(isLogin);
		if(listViewChannel != null)
			listViewChannel.setEnabled(isLogin);
		if(buttonSearchChannel != null)
			buttonSearchChannel.setEnabled(isLogin);
		if(buttonClearHistory != null)
			buttonClearHistory.setEnabled(isLogin);
		
		if(listViewResult != null)
			listViewResult.setEnabled(isLogin);
		// While logged out both page buttons are disabled; once logged in they follow
		// resetPageButtonState.
		if(buttonPageUp != null && buttonPageDown != null){
			if(!isLogin){
				buttonPageUp.setEnabled(false);
				buttonPageDown.setEnabled(false);
			}else{
				resetPageButtonState();
			} 
		}
		if(listViewHistory != null)
			listViewHistory.setEnabled(isLogin);
	}

	public int getPosition(){
		return position;
	}
	
	/**
	 * Uses the login field's window token in section 0 and the keyword field's in section 1; the
	 * other sections have neither field, so nothing is hidden there.
	 */
	public void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)service.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(editTextUserId != null)
        	imm.hideSoftInputFromWindow(editTextUserId.getWindowToken(), 0);
        else if(editTextKeyword != null)
        	imm.hideSoftInputFromWindow(editTextKeyword.getWindowToken(), 0);
	}
	/**
	 * With setStartPage, sets the paging state that doPage and resetPageButtonState read.
	 */
	public void setSearchUrl(String searchUrl) {
		this.searchUrl = searchUrl;
	}
	public void setStartPage(int startPage) {
		this.startPage = startPage;
	}
}
