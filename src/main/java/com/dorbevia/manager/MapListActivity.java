/*
 * Drives the main list screen. It loads map summaries from mapStore into a ListView and opens a
 * chosen map in MindMapActivity by passing its id in an "id" extra. It also offers dialogs to
 * create, rename, re-icon, delete and export entries. Imports come either from the file picker,
 * started with request code 3321 and answered in onActivityResult, or from the intent that
 * launched the activity; both reach importFile, which picks an importer by file extension, and
 * content addresses are first copied to the cache directory by importFromUri. The mindMaps field
 * holds the list last loaded by refreshList and is indexed by list position, and several actions
 * depend on PremiumManager activation.
 */
package com.dorbevia.manager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.github.clans.fab.FloatingActionMenu;
import com.dorbevia.manager.io.FileExporter;
import com.dorbevia.manager.io.FileImporter;
import com.dorbevia.manager.io.XmlImporter;
import com.dorbevia.manager.model.Attachment;
import com.dorbevia.manager.model.Marker;
import com.dorbevia.manager.model.Markers;
import com.dorbevia.manager.model.factory.TreeUtils;
import com.dorbevia.manager.tools.AppDialogHelper;
import com.dorbevia.manager.tools.PopupHelper;
import com.dorbevia.manager.tools.PremiumManager;
import com.dorbevia.manager.ui.BaseMapActivity;
import com.dorbevia.manager.ui.adapter.MapListAdapter;
import com.dorbevia.manager.dialog.IconAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * List rows, the floating action buttons and the drawer entries all report to this activity
 * through the three listener interfaces it implements, so one object handles every tap on the
 * screen.
 */
public class MapListActivity extends BaseMapActivity  implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {

	private ListView listView;
	/**
	 * Summaries from the latest refreshList; adapter positions index straight into this list, so
	 * it has to be reloaded each time a new adapter is set.
	 */
	private List<Attachment> mindMaps;
	/**
	 * Loaded from R.array.icons in onCreate; the icon dialog stores the entry at the tapped grid
	 * position, so grid cells and this array are matched by index.
	 */
	private String[] iconNames;
	/**
	 * Static and reassigned in each onCreate, so it refers to the view of the most recently
	 * created instance.
	 */
	public static LinearLayout noAdsLayout;
	FloatingActionMenu fabMenu;
	DrawerLayout drawerLayout;

	/**
	 * shows a dialog for choosing the icon of a map
	 */
	private void showIconDialog(final Attachment attachment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_icon, null);
		builder.setView(dialogView);
		final AlertDialog alertDialog = builder.create();
		// The window animation style is set on the attributes before show() is called, as in every
		// dialog in this class.
		WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
		lp.windowAnimations = R.style.PauseDialogAnimation;
		if (!isFinishing()) alertDialog.show();
		G.applyFonts((ViewGroup) dialogView);
		((TextView) dialogView.findViewById(R.id.txtTitle)).setText(getString(R.string.edit_icon));
		dialogView.findViewById(R.id.txtYes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});

		GridView gridView = dialogView.findViewById(R.id.dialogIcon);
		gridView.setAdapter(new IconAdapter(currentActivity));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chosen icon name is stored through setTitle and the current time through
				// setSize, then the changed attachment goes to mapStore.updateSummary and the list
				// is rebuilt from the store.
				attachment.setTitle(iconNames[position]);
				attachment.setSize(System.currentTimeMillis());
				alertDialog.dismiss();
				mapStore.updateSummary(attachment);
				refreshList();
			}
		});
	}

	/**
	 * Called from onDestroy; deletes plain files directly inside the cache directory, such as
	 * copies left by importFromUri, and leaves subdirectories and their contents in place.
	 */
	private void clearCache() {
		File cacheDir = getCacheDir();
		File[] files = cacheDir.listFiles();
		for (File file : files) {
			if (file.isFile()) file.delete();
		}
	}

	private void showNewMapDialog() {
		// Without activation only one map is allowed: once the adapter holds at least one entry
		// the payment dialog is shown instead, e.g. with a count of 1 the new-map dialog never
		// opens.
		if (!PremiumManager.isActivated() && listView.getAdapter().getCount() >= 1){
			AppDialogHelper.showPaymentMethodDialog(this);
		}
		else{
			fabMenu.close(true);
			// open a popup to get name of new Marker from user
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View dialogView = getLayoutInflater().inflate(R.layout.new_mindmap_popup, null);
			builder.setView(dialogView);
			final AlertDialog alertDialog = builder.create();
			WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
			lp.windowAnimations = R.style.PauseDialogAnimation;
			if (!isFinishing()) alertDialog.show();

			G.applyFonts((ViewGroup) dialogView);
			TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
			txtTitle.setText(getText(R.string.insert_genealogy_name));
			final EditText editText = dialogView.findViewById(R.id.edtText);
			dialogView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The new map is inserted before it is opened by its marker id; the list is
					// reloaded later, when this activity regains window focus.
					Marker marker = TreeUtils.createMindMap(editText.getText().toString());

					mapStore.insertMindMap(marker);
					openNewMindMap(marker);
					alertDialog.dismiss();
				}
			});
			dialogView.findViewById(R.id.btnCansel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					alertDialog.dismiss();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 3321 is the request code used by openFilePicker; any other code, or a cancelled pick, is
		// ignored here.
		if (requestCode == 3321 && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			if (uri != null) {
				// Turns a primary-storage document path into a file path, e.g.
				// "/document/primary:Download/a.mlm" becomes "/storage/emulated/0/Download/a.mlm".
				// Any other path is used unchanged. A content address whose path names no file, e.g.
				// from downloads or cloud documents, is read through its provider instead.
				String filePath = uri.getPath().replace("/document/primary:", "/storage/emulated/0/");
				if ("content".equalsIgnoreCase(uri.getScheme()) && !new File(filePath).exists()) {
					importFromUri(uri);
				} else {
					importFile(new File(filePath));
				}
			} else {
				// A successful result that carries no data address is reported as an import error.
				G.showToast(currentActivity.getString(R.string.io_error_importing_file));
			}
		}
	}

	/**
	 * Builds a fresh adapter on every call and re-attaches both click listeners; it runs from
	 * onCreate, after edits in the dialogs and on every window focus gain.
	 */
	private void refreshList() {
		mindMaps = mapStore.getMindMapSummaries();
		MapListAdapter listAdapter = new MapListAdapter(this, R.layout.mindmaplist_listitem, mindMaps);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	private void openMindMap(long mapId) {

		// The map id travels under the "id" extra key.
		Intent detailIntent = new Intent(this, MindMapActivity.class);

		Bundle bundle = new Bundle();
		bundle.putLong("id", mapId);
		detailIntent.putExtras(bundle);

		startActivity(detailIntent);
	}

	private void openNewMindMap(Marker mindMap) {
		openMindMap(mindMap.getMarkerId());
	}

	private void openMapItem(Attachment attachment) {
		// The attachment's created time is the value passed as the map id, just as in exportAll
		// and exportMap.
		openMindMap(attachment.getCreatedTime());
	}

	private void importFile(File file) {

		if (file == null) {
			G.showToast(currentActivity.getString(R.string.io_error_importing_file));
			return;
		}
		// The extension is everything after the last dot in the whole path, e.g.
		// "/sdcard/maps/a.MLM" gives "MLM", matched case-insensitively; a path with no dot yields
		// the whole path, which matches neither branch and ends in the extension error.
		String fileExtension = file.getPath().substring(file.getPath().lastIndexOf(".") + 1);
		if ("XML".equalsIgnoreCase(fileExtension)) {
			new XmlImporter(this).importFile(mapStore, file);
		} else if ("MLM".equalsIgnoreCase(fileExtension)) {
			new FileImporter(this).importFile(mapStore, file);
		} else {
			G.showToast(currentActivity.getString(R.string.io_error_importing_extension));
		}			
	}
	

	private void importFromUri(Uri uri) {
		// Stops here when AppDialogHelper.checkStoragePermission returns false.
		if (!AppDialogHelper.checkStoragePermission(this)) return;
		
        // Only the display name column is queried, to name the cache copy; when that column is
        // missing, nothing is copied or imported and the cursor is simply closed.
        Cursor returnCursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        returnCursor.moveToFirst();
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        
        if (nameIndex >= 0) {
			try {
				// only the last path part of the display name is used, so the copy stays in the cache dir
				File cacheFile = new File(getCacheDir(), new File(returnCursor.getString(nameIndex)).getName());

				try (InputStream inputStream = getContentResolver().openInputStream(uri);
						FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
					// Copies in 4096-byte chunks until read returns 0 or -1.
					byte[] buffer = new byte[4096];
					int len = 0;
					while ((len = inputStream.read(buffer)) > 0) {
						outputStream.write(buffer, 0, len);
					}
				}

				// The import reads from the cache copy, which is deleted right after. Any
				// exception during the copy or import is logged and shown as an import error, and
				// nothing is imported.
				importFile(cacheFile);
				cacheFile.delete();

			} catch (Exception e) {
				Log.d("MapListActivity", "" + e.getMessage());
				G.showToast(currentActivity.getString(R.string.io_error_importing_file));
			}

		}
		returnCursor.close();
        
	}
	
	/**
	 * checks the incoming intent and imports the file it points to
	 */
	private void handleIncomingIntent() {
		// Runs once from onCreate. A file address is refused with the import error when its path
		// is null or lies inside the app's own data directory; content addresses go through
		// importFromUri, and any other scheme is ignored.
		Intent intent = getIntent();
		Uri data = intent.getData();
		if(data != null) {
			String scheme = data.getScheme();
			if("file".equalsIgnoreCase(scheme)) {
				String path = data.getPath();
				if (path == null || isInAppDataDir(new File(path))) {
					G.showToast(currentActivity.getString(R.string.io_error_importing_file));
				} else {
					importFile(new File(path));
				}
			} else if("content".equalsIgnoreCase(scheme)) {
				importFromUri(data);
			}
		}
	}
	
	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. The appended
	 * separator keeps look-alike siblings out, e.g. data dir "/data/user/0/app" matches
	 * "/data/user/0/app/x" but not "/data/user/0/app2/x". If either path cannot be resolved, the
	 * file counts as inside, and the caller refuses it.
	 */
	private boolean isInAppDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dataDir);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Opens a File Picker to choose a file 
	 */
	private void openFilePicker(){
		// Start a builtin dialog to select a file. User may use any fileexplorer found.
		Intent internalFileIntent=new Intent(Intent.ACTION_GET_CONTENT);
		internalFileIntent.setType("*/*");

		// The device-specific pick action becomes the main chooser target only when some activity
		// resolves it; the generic content intent is then added as an extra choice through
		// EXTRA_INITIAL_INTENTS.
		Intent samsungFileIntent=new Intent("com.sec.android.app.myfiles.PICK_DATA");
		internalFileIntent.addCategory(Intent.CATEGORY_DEFAULT);

		Intent chooserIntent;
		if (getPackageManager().resolveActivity(samsungFileIntent, 0) != null){
			// it is device with Samsung file manager
			chooserIntent = Intent.createChooser(samsungFileIntent, "Open file");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{internalFileIntent});
		}
		else {
			chooserIntent = Intent.createChooser(internalFileIntent, "Open file");
		}


		try {
			// The picked file comes back through onActivityResult under this same request code.
			startActivityForResult(chooserIntent, 3321);

		} catch (ActivityNotFoundException ex) {
			G.showToast(currentActivity.getString(R.string.io_error_importing_no_file_explorer));
		}			
	}

	/**
	 * Asks the user to confirm deleting a MindMap.
	 */
	private void  showDeleteDialog(final Attachment attachment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.popup, null);
		builder.setView(dialogView);
		final AlertDialog alertDialog = builder.create();
		WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
		lp.windowAnimations = R.style.PauseDialogAnimation;
		if (!isFinishing()) alertDialog.show();

		G.applyFonts((ViewGroup) dialogView);
		TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
		txtTitle.setText(getText(R.string.delet_mind_map_title));
		TextView txtDesc = dialogView.findViewById(R.id.txtDesc);
		txtDesc.setText(getText(R.string.are_you_sure_delete));
		TextView txtYes =dialogView.findViewById(R.id.txtYes);
		txtYes.setText(getText(R.string.yes));
		TextView txtNo = dialogView.findViewById(R.id.txtNo);
		txtNo.setText(getText(R.string.cansel));

		txtYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Deletes through mapStore and reloads the list before dismissing, so mindMaps no
				// longer holds the removed entry when the next tap arrives.
				mapStore.deleteSummary(attachment);
				refreshList();
				alertDialog.dismiss();
			}
		});
		txtNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * change name of an item in list
	 * @param attachment the marker of the item
	 */
	private void  showRenameDialog(final Attachment attachment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.new_mindmap_popup, null);
		builder.setView(dialogView);
		final AlertDialog alertDialog = builder.create();
		WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
		lp.windowAnimations = R.style.PauseDialogAnimation;
		if (!isFinishing()) alertDialog.show();

		G.applyFonts((ViewGroup) dialogView);
		TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
		txtTitle.setText(getText(R.string.edit_name));
		final EditText editText = dialogView.findViewById(R.id.edtText);
		// The current name is read from the mime type field and appended to the empty box, which
		// leaves the cursor after it; a null value becomes the text "null" through the string
		// concatenation.
		editText.append(attachment.getMimeType() + "");
		dialogView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The typed text is written back to that same field and the current time to the
				// size field before mapStore is updated and the list rebuilt.
				attachment.setMimeType(editText.getText().toString());
				attachment.setSize(System.currentTimeMillis());
				mapStore.updateSummary(attachment);
				refreshList();
				alertDialog.dismiss();
			}
		});
		dialogView.findViewById(R.id.btnCansel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * Exports all Marker in MindManager.
	 * @param name the name of the exported file
	 */
	public void exportAll(String name){
		// An empty list is reported as an export error and nothing is written.
		if (mindMaps.size() == 0) {
			G.showToast(currentActivity.getString(R.string.io_error_exporting));
			return;
		}
		// export all Marker in the list into one structure
		List<Marker> all = new ArrayList<>();
		
        // Each summary's created time is used as the map id. Ids for which mapStore returns null
        // are skipped, so the file can hold fewer maps than the list shows, e.g. three summaries
        // with one missing map export two.
        for(Attachment attachment: mindMaps){
        	Marker marker = mapStore.getMindMap(attachment.getCreatedTime());
        	if (marker!=null) {
        		all.add(marker);
        	}
        }      

        Markers markers = new Markers();
		markers.setMarkers(all);
		
		FileExporter.exportMindMapList(this, markers, name);
		refreshList();
	}

	/**
	 * exports a single Marker into a file.
	 * @param attachment the Marker to be exported
	 * @param name the name of the exported file
	 */
	public void exportMap(final Attachment attachment, String name){
		Marker marker = mapStore.getMindMap(attachment.getCreatedTime());
		if (marker != null) {
			// On API 30 and later, without all-files access, the permission popup is shown instead
			// of exporting; older versions export directly. A map that cannot be loaded gives the
			// export error on every version.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
				PopupHelper.showPermissionPopup(MapListActivity.this);
			} else {
				FileExporter.exportMindMap(this, marker, name);
			}

		} else {
			G.showToast(currentActivity.getString(R.string.io_error_exporting));
		}
	}

	/**
	 * Starts the package's launch activity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities
	 * stacked above an existing instance of it; when no launch intent exists, nothing happens.
	 */
	void restartApp(){
		Intent intent = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());

		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * opens a dialog for choosing a language.
	 */
	void showLanguageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.select_language, null);

		builder.setView(dialogView);
		final AlertDialog alertDialog = builder.create();
		WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
		lp.windowAnimations = R.style.PauseDialogAnimation;
		alertDialog.setCanceledOnTouchOutside(true);
		if (!isFinishing()) alertDialog.show();

		// Every language button follows the same three steps: write its code under the "language"
		// preference, pass that code to G.setLocale, then restart; a new language needs all three
		// with one matching code.
		dialogView.findViewById(R.id.en).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				G.getPreferences().edit().putString("language", "en").apply();
				G.setLocale("en", MapListActivity.this);
				restartApp();
			}
		});

		dialogView.findViewById(R.id.es).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				G.getPreferences().edit().putString("language", "es").apply();
				G.setLocale("es", MapListActivity.this);
				restartApp();
			}
		});

		dialogView.findViewById(R.id.de).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				G.getPreferences().edit().putString("language", "de").apply();
				G.setLocale("de", MapListActivity.this);
				restartApp();
			}
		});

		dialogView.findViewById(R.id.fr).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				G.getPreferences().edit().putString("language", "fr").apply();
				G.setLocale("fr", MapListActivity.this);
				restartApp();
			}
		});

		dialogView.findViewById(R.id.china).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				G.getPreferences().edit().putString("language", "zh").apply();
				G.setLocale("zh", MapListActivity.this);
				restartApp();
			}
		});

		dialogView.findViewById(R.id.india).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				G.getPreferences().edit().putString("language", "hi").apply();
				G.setLocale("hi", MapListActivity.this);
				restartApp();
			}
		});

		dialogView.findViewById(R.id.italy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				G.getPreferences().edit().putString("language", "it").apply();
				G.setLocale("it", MapListActivity.this);
				restartApp();
			}
		});

		dialogView.findViewById(R.id.philippines).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				G.getPreferences().edit().putString("language", "phi").apply();
				G.setLocale("phi", MapListActivity.this);
				restartApp();
			}
		});

		dialogView.findViewById(R.id.korea).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				G.getPreferences().edit().putString("language", "ko").apply();
				G.setLocale("ko", MapListActivity.this);
				restartApp();
			}
		});

		dialogView.findViewById(R.id.turkey).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				G.getPreferences().edit().putString("language", "tr").apply();
				G.setLocale("tr", MapListActivity.this);
				restartApp();
			}
		});

		dialogView.findViewById(R.id.indonesia).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				G.getPreferences().edit().putString("language", "in").apply();
				G.setLocale("in", MapListActivity.this);
				restartApp();
			}
		});

		dialogView.findViewById(R.id.russia).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				G.getPreferences().edit().putString("language", "ru").apply();
				G.setLocale("ru", MapListActivity.this);
				restartApp();
			}
		});
	}

	/**
	 * shows a popup-menu to choose action for selected item.
	 *
	 * @param which which item in the list.
	 */
	public void showItemMenu(int which) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View actionView = getLayoutInflater().inflate(R.layout.list_item_edit_popup, null);
		builder.setView(actionView);
		final AlertDialog alertDialog = builder.create();
		WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
		lp.windowAnimations = R.style.PauseDialogAnimation;
		if (!isFinishing()) alertDialog.show();

		G.applyFonts((ViewGroup) actionView);
		// The attachment is taken from mindMaps at the long-pressed position, which relies on
		// mindMaps matching the adapter on screen; each action starts its follow-up before closing
		// this menu.
		final Attachment attachment = mindMaps.get(which);
		actionView.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openMapItem(attachment);
				alertDialog.dismiss();
			}
		});

		actionView.findViewById(R.id.edit_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRenameDialog(attachment);
				alertDialog.dismiss();
			}
		});

		actionView.findViewById(R.id.edit_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showIconDialog(attachment);
				alertDialog.dismiss();
			}
		});

		actionView.findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without storage permission the menu stays open and nothing is exported.
				if (!AppDialogHelper.checkStoragePermission(MapListActivity.this)) return;

				PopupHelper.showExportNameFor(MapListActivity.this, attachment);
				alertDialog.dismiss();
			}
		});

		// The image entry is hidden, and its handler only closes the menu.
		actionView.findViewById(R.id.save_img).setVisibility(View.GONE);
		actionView.findViewById(R.id.save_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});

		actionView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDeleteDialog(attachment);
				alertDialog.dismiss();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root);

		fabMenu = findViewById(R.id.fabMain);
		noAdsLayout = findViewById(R.id.lytNoAds);
		noAdsLayout.setOnClickListener(this);
		findViewById(R.id.fabNew).setOnClickListener(this);
		findViewById(R.id.fabImport).setOnClickListener(this);
		findViewById(R.id.fabExport).setOnClickListener(this);
		findViewById(R.id.txtBack).setOnClickListener(this);
		findViewById(R.id.lytLang).setOnClickListener(this);
		findViewById(R.id.lytPrivacy).setOnClickListener(this);
		findViewById(R.id.lytSupport).setOnClickListener(this);
		findViewById(R.id.lytHowToUse).setOnClickListener(this);
		findViewById(R.id.lytSetting).setOnClickListener(this);
		if(G.isRtlLanguage()){
			findViewById(R.id.lytLang).setVisibility(View.GONE);
		}

		// The update link shows only when the stored lastCheckVersion exceeds G.versionCode; the
		// default 0 keeps it hidden until a value is stored.
		int lastCheckVersion = G.getPreferences().getInt("lastCheckVersion", 0);
		if (G.versionCode < lastCheckVersion){
			findViewById(R.id.txtUpdate).setVisibility(View.VISIBLE);
			findViewById(R.id.txtUpdate).setOnClickListener(this);
		}
		else {
			findViewById(R.id.txtUpdate).setVisibility(View.GONE);
		}

		drawerLayout = findViewById(R.id.drawerlayout);

		// Runs before listView is assigned, so nothing on the import path may touch listView.
		handleIncomingIntent();

		listView = findViewById(R.id.listView);
		iconNames = getResources().getStringArray(R.array.icons);
		refreshList();

		Animation zoomIn_out = AnimationUtils.loadAnimation(this, R.anim.pulse);

		findViewById(R.id.txtHeart).startAnimation(zoomIn_out);

		TextView txtTitle = findViewById(R.id.txtTitle);
		txtTitle.setText(getText(R.string.app_name));

		TextView txtVersion = findViewById(R.id.txtVersionCode);
		txtVersion.setText(G.versionName);

		// Activation is read here and read again when the drawer settles closed and in onClick, so
		// the no-ads entry follows changes made later.
		PremiumManager.verifyActivation(this, false);
		boolean purchased = PremiumManager.isActivated();

		View view = findViewById(R.id.lytNoAds);
		if (purchased) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}


		drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			// drawer state change: refresh the no-ads entry while the drawer settles closed
			@Override
			public void onDrawerStateChanged(int newState) {
				if(newState == DrawerLayout.STATE_SETTLING && !drawerLayout.isDrawerOpen(Gravity.START)){
					if (PremiumManager.isActivated()){
						findViewById(R.id.lytNoAds).setVisibility(View.GONE);
					}
					else {
						findViewById(R.id.lytNoAds).setVisibility(View.VISIBLE);
					}
				}
			}

		});

		G.applyFonts((ViewGroup) getWindow().getDecorView());
	}

	@Override
	public void onDestroy() {
		// Cache copies are removed before the superclass teardown.
		clearCache();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without activation only position 0 opens; tapping any later row shows the payment dialog
		// instead.
		if (!PremiumManager.isActivated() && position >= 1){
			AppDialogHelper.showPaymentMethodDialog(this);
		}
		else {
			openMapItem(mindMaps.get(position));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		showItemMenu(position);
		// Returning true consumes the long press, so it is not also delivered as a normal click.
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reloads on every focus gain, so a map inserted just before MindMapActivity opens appears
		// once the user returns.
		if (hasFocus) {
			refreshList();
		}
	}

	void showPrivacyPolicy() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.privacy_policy_popup, null);
		builder.setView(dialogView);
		final AlertDialog alertDialog = builder.create();
		WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
		lp.windowAnimations = R.style.PauseDialogAnimation;
		alertDialog.setCanceledOnTouchOutside(true);
		if (!isFinishing()) alertDialog.show();

		dialogView.findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the policy page in whatever app handles ACTION_VIEW for it, then closes
				// the dialog.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.freeprivacypolicy.com/privacy/view/YOUR_POLICY_ID"));
				startActivity(browserIntent);
				alertDialog.dismiss();
			}
		});

		dialogView.findViewById(R.id.btnDissMiss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});

		G.applyFonts((ViewGroup) dialogView );
	}

	@Override
	public void onBackPressed() {
		// An open start drawer is closed first. Otherwise the activity only finishes once the
		// per-version flag is set, e.g. key "getUserLike12" when G.versionCode is 12; until then
		// the rate popup is shown instead.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		}
		else if(G.getPreferences().getBoolean("getUserLike"+G.versionCode, false)){
			super.onBackPressed();
		} else {
			PopupHelper.showRatePopup(this);
		}
	}

	@Override
	public void onClick(View view) {
		// Cases that return skip the call after the switch. Only import and export break out to
		// reach fabMenu.close(true), and even they return early when storage permission is missing.
		switch (view.getId()){
			case R.id.fabNew:
				showNewMapDialog();
				return;

			case R.id.fabImport:
				// Import needs storage permission first; activation then chooses between the file
				// picker and a purchase dialog, whose kind depends on G.isRtlLanguage().
				if (!AppDialogHelper.checkStoragePermission(this)) return;

				if (PremiumManager.isActivated()){
					openFilePicker();
				}
				else {
					if(G.isRtlLanguage()){
						AppDialogHelper.showGoldBuyDialog(this);
					}
					else {
						AppDialogHelper.showPaymentMethodDialog(this);
					}
				}
				break;

			case R.id.fabExport:
				if (!AppDialogHelper.checkStoragePermission(this)) return;

				PopupHelper.showExportNamePopup(this);

				break;

			case R.id.txtBack:
				// The back text closes an open end drawer; otherwise it opens the start drawer.
				if (drawerLayout.isDrawerOpen(Gravity.END)) {
					drawerLayout.closeDrawer(Gravity.END);
				}
				else {
					drawerLayout.openDrawer(Gravity.START);
				}
				return;

			case R.id.txtUpdate:
				AppDialogHelper.openAppInMarket(this);
				return;

			case R.id.lytNoAds:
				// Activation is checked again on tap: an activated user only sees the entry
				// hidden, with no dialog.
				if (PremiumManager.isActivated()){
					findViewById(R.id.lytNoAds).setVisibility(View.GONE);
				}
				else {
					findViewById(R.id.lytNoAds).setVisibility(View.VISIBLE);
					if(G.isRtlLanguage()){
						AppDialogHelper.showGoldBuyDialog(this);
					}
					else {
						AppDialogHelper.showPaymentMethodDialog(this);
					}
				}
				return;

			case R.id.lytHowToUse:
				AppDialogHelper.showHowToUse(this);
				return;

			case R.id.lytLang:
				showLanguageDialog();
				return;

			case R.id.lytPrivacy:
				showPrivacyPolicy();
				return;

			case R.id.lytSupport:
				AppDialogHelper.showContactPopup(this);
				return;

			case R.id.lytSetting:
				startActivity(new Intent(this, ActivitySetting.class));
				return;

			default:
				return;
		}
		// Reached only after the import and export cases, which collapse the floating menu here
		// once their action has started.
		fabMenu.close(true);
	}
}
