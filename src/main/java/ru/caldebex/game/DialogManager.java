/*
 * Drives a game dialog that can show a message, a text or password prompt, or a plain, long or
 * tab-formatted list, and reports the user's answer to native code through OnDialogResponse. open
 * stores the request and, once the view exists, show runs reset, setupText, setupButtons,
 * setupList and adjustWidths in that order. setupText fills items and the header widths that
 * setupList and adjustWidths then consume. The responsePending flag is raised at the end of
 * setupText and lowered after a response is sent, on dismiss and on open, so each shown dialog
 * sends at most one response.
 */
package ru.caldebex.game;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.nvidia.devtech.NvEventQueueActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import ru.caldebex.game.view.CustomRecyclerView;

public class DialogManager extends BaseDialog
{
	private Animation scaleAnim 					= null;
	private Animation showAnim						= null;
	private Animation hideAnim						= null;

	private View bodyView, textLayout, inputLayout, listLayout;

	private TextView captionView, textView;
	private EditText inputField;

	private View listView, tabListRow;
	/**
	 * Header column views for mode 5, looked up in createView; only as many as the header has
	 * columns, up to four, are shown.
	 */
	private final TextView[] fieldViews 			= new TextView[4];

	private CustomRecyclerView recyclerView;

	private DialogListAdapter adapter;

	private View positiveButton;
	private View negativeButton;

	private TextView positiveText;
	private TextView negativeText;

	/**
	 * Row strings handed to the adapter by reference. In mode 5 the header line is left out, so
	 * item index 0 is the second text line.
	 */
	private final ArrayList<String> items           = new ArrayList<>();

	private int dialogType							= 0;
	/**
	 * Selects both which layout areas are visible and how text is parsed into list items.
	 */
	private int mode 								= 0;

	private String caption							= "";
	private String text								= "";

	private String positiveLabel					= "";
	private String negativeLabel					= "";

	private int selectedIndex						= -1;
	/**
	 * Text sent back with a response: the typed input in modes 1 and 3, or the chosen row in list
	 * modes.
	 */
	private String selectedText						= "";

	/**
	 * Pixel width per header column, seeded from the header text in setupText and replaced by the
	 * adapter's result in adjustWidths.
	 */
	private int[] fieldWidths						= new int[]{0, 0, 0, 0};

	private boolean responsePending					= false;

	/**
	 * Implemented in native code. response is 1 for the positive button or a list action and 0 for
	 * the negative button, and dialogType is passed back as given to open.
	 */
	native private void OnDialogResponse(int dialogType, int response, int selectedLine, byte[] typedText);

	public DialogManager(NvEventQueueActivity activity)
	{
		super(activity);

		this.scaleAnim			= AnimationUtils.loadAnimation(activity, R.anim.scale);
		this.showAnim			= AnimationUtils.loadAnimation(activity, R.anim.button_show_alpha);
		this.hideAnim			= AnimationUtils.loadAnimation(activity, R.anim.button_hide_alpha);
	}

	private void sendResponse(int response, int selectedIndex, String typedText)
	{
		//Prevents sending multiple responses
		if(!responsePending) return;

		try {
			//Set selected index to zero if it's a list and selected index not assigned yet
			if (selectedIndex == -1 && (mode == 2 || mode == 4 || mode == 5)) selectedIndex = 0;

			//Remove line breaks from the typed text
			typedText = typedText.replace("\n", "");
			// The native side receives the text as windows-1251 bytes. If that charset is
			// unavailable, the exception is printed and responsePending stays set.
			OnDialogResponse(dialogType, response, selectedIndex, typedText.getBytes("windows-1251"));
			responsePending = false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	void setupButtons()
	{
		positiveButton.setVisibility(View.VISIBLE);
		negativeButton.setVisibility(View.VISIBLE);

		positiveText.setText(positiveLabel);
		negativeText.setText(negativeLabel);

		// Both buttons answer with the current selection, so list modes send the highlighted row
		// and input modes send the typed text.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(scaleAnim);
				sendResponse(1, selectedIndex, selectedText);
			}
		});

		// An empty negative label hides that button, leaving only the positive answer.
		if (negativeLabel.length() == 0) {
			negativeButton.setVisibility(View.GONE);
		}
		else {
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.startAnimation(scaleAnim);
					sendResponse(0, selectedIndex, selectedText);
				}
			});
		}

		// Mirrors every edit of the input field into selectedText, which the buttons later send.
		inputField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				selectedText = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	void show()
	{
		// Hides the soft keyboard for whichever view has focus before the new dialog content is
		// built.
		if (activity.getCurrentFocus() != null) {
			InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}

		// Order matters: reset clears the previous dialog's items and selection, and setupText
		// must fill items and header widths before setupList builds the adapter on them.
		// adjustWidths needs that adapter.
		reset();
		setupText();
		setupButtons();
		setupList();

		adjustWidths();
	}

	void setupText()
	{
		setInputMode(mode);

		captionView.setText(TextUtil.format(caption));

		if (mode == 0 || mode == 1 || mode == 3) {
			textView.setText(TextUtil.format(text));
		}
		else
		{
			// Mode 2 keeps tabs as they are. Modes 4 and 5 collapse each run of tabs into a single
			// tab, so three tabs between two words become one.
			if (mode != 2) {
				//Collapse repeated tabs
				StringBuilder s = new StringBuilder(text);
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == '	' && i < s.length() - 1) {
						//Remove duplicated tabs
						while (i + 1 < s.length() && s.charAt(i + 1) == '	') {
							s.deleteCharAt(i + 1);
						}
					}
				}
				text = s.toString();
			}

			selectedIndex = 0; //Preselect first item

			String[] arr = text.split("\n");

			for (int i = 0; i < arr.length; i++) {
				if (i == 0 && mode == 5) {
					//If list mode is formatted (dialog style 5) we must render table header
					//Render table header columns
					String[] headArr = arr[i].split("\t");

					int columns = headArr.length;

					// Only four header views exist, so any extra columns are dropped.
					if (columns > 4) columns = 4;

					for (int j = 0; j < 4; j++) {
						//Show needed total count of columns and hide others
						if (columns <= j) {
							fieldViews[j].setVisibility(View.GONE);
						} else {
							fieldViews[j].setVisibility(View.VISIBLE);

							// Width is the measured width of the formatted header text plus a
							// _9sdp padding, in pixels; adjustWidths later passes these values to
							// the adapter.
							fieldWidths[j] = TextUtil.measureWidth(TextUtil.format(headArr[j]).toString(), fieldViews[j].getPaint()) + activity.getResources().getDimensionPixelSize(R.dimen._9sdp);

							//Apply column contents
							fieldViews[j].setText(TextUtil.format(headArr[j]));
						}
					}
				} else {
					//First item row (row after the header for style 5) becomes the default selection
					if ((i == 1 && mode == 5) || i == 0) {
						String temp = TextUtil.clean(arr[i]);

						//Keep only the first line for styles 4 and 5
						if (mode == 5 || mode == 4) {
							String[] tempArr = temp.split("\n");
							temp = tempArr[0];
						}

						selectedText = temp;
					}

					// Each non-header line becomes one list row in its raw, unformatted form.
					items.add(arr[i]);
				}
			}
		}

		//Responses are accepted from now on
		responsePending = true;
	}

	void setupList()
	{
		// Turning off change animations stops the default crossfade when a row is rebound through
		// a change notification.
		SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
		if (itemAnimator != null) {
			itemAnimator.setSupportsChangeAnimations(false);
			recyclerView.setItemAnimator(itemAnimator);
		}

		recyclerView.setLayoutManager(new SpeedyLinearLayoutManager(activity, RecyclerView.VERTICAL, false));

		adapter = new DialogListAdapter(items, activity, showAnim, hideAnim, scaleAnim, mode == 4 || mode == 5);

		adapter.setOnItemClickListener(new DialogListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int index, String item) {
				// An index of -1 is ignored, so the last valid selection is kept.
				if (index != -1) {
					selectedIndex = index;
					selectedText = item;
				}
			}
		});

		adapter.setOnActionListener(new DialogListAdapter.OnActionListener() {
			@Override
			public void onAction() {
				// An item action answers positively with the current selection, the same way the
				// positive button does.
				sendResponse(1, selectedIndex, selectedText);
			}
		});

		recyclerView.setAdapter(adapter);
	}

	void adjustWidths()
	{
		//Reset widths to wrap content
		ViewGroup.LayoutParams listLayoutParams 	= listLayout.getLayoutParams();
		// Widths go back to WRAP_CONTENT first, so the widths read in the posted runnable reflect
		// the content rather than a MATCH_PARENT left over from the previous dialog.
		listLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		listLayout.setLayoutParams(listLayoutParams);

		ViewGroup.LayoutParams listViewLayoutParams = listView.getLayoutParams();
		listViewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		listView.setLayoutParams(listViewLayoutParams);

		ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		recyclerView.setLayoutParams(layoutParams);

		//Let the adapter compute the column widths and apply them to the header fields
		if (mode == 5)
		{

			// The adapter receives the header widths and returns the widths that are then applied
			// to the header views.
			fieldWidths = adapter.computeWidths(fieldWidths);

			for(int i = 0; i < 4; i++) {
				ViewGroup.LayoutParams fieldLayoutParams = fieldViews[i].getLayoutParams();
				fieldLayoutParams.width = fieldWidths[i];
				fieldViews[i].setLayoutParams(fieldLayoutParams);
			}
		}

		//Find out real needed width for each elements
		bodyView.post(new Runnable() {
			@Override
			public void run() {
				// When the body is wider than the list content, the list views are stretched to
				// fill it and the adapter is told to use full width. Otherwise the rows keep their
				// content width.
				if (bodyView.getWidth() > listView.getWidth()) {
					//If measured body width was more then listView width:
					//Apply MATCH_PARENT to listLayout if it is narrower than the body
					if (bodyView.getWidth() > listLayout.getWidth()) {
						ViewGroup.LayoutParams listLayoutParams 	= listLayout.getLayoutParams();
						listLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
						listLayout.setLayoutParams(listLayoutParams);
					}

					//and Update widths of listView (and recyclerView) to follow listLayout.
					ViewGroup.LayoutParams listViewLayoutParams = listView.getLayoutParams();
					listViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					listView.setLayoutParams(listViewLayoutParams);

					//and update recyclerView
					ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
					layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					recyclerView.setLayoutParams(layoutParams);

					//Tell adapter that full width should be used for items
					adapter.setFullWidth(true);
				}
				else
				{
					adapter.setFullWidth(false);
				}
			}
		});
	}

	//For modes 1 and 3: values above 150 move the dialog to the top and fix the text height, otherwise center it
	public void applyInputGravity(int orientation)
	{
		// The views changed here are only looked up in createView, so the method does nothing
		// until the view has been created.
		if (!isCreated()) return;

		if (mode == 1 || mode == 3)
		{
			if (orientation <= 150) {
				ViewGroup.LayoutParams textLayoutParams 	= textLayout.getLayoutParams();
				textLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				textLayout.setLayoutParams(textLayoutParams);
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) root.getLayoutParams();
				layoutParams.gravity 	= Gravity.CENTER;
				root.setLayoutParams(layoutParams);
			}
			else {
				ViewGroup.LayoutParams textLayoutParams 	= textLayout.getLayoutParams();
				textLayoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen._30sdp);
				textLayout.setLayoutParams(textLayoutParams);
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) root.getLayoutParams();
				layoutParams.gravity 	= Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				root.setLayoutParams(layoutParams);
			}
		}
	}

	void setInputMode(int mode)
	{
		switch(mode)
		{
			case 0: //message mode
				textLayout.setVisibility(View.VISIBLE);
				inputLayout.setVisibility(View.GONE);
				listLayout.setVisibility(View.GONE);
				break;
			case 1: //input mode
				textLayout.setVisibility(View.VISIBLE);
				inputLayout.setVisibility(View.VISIBLE);
				// Both input modes turn off suggestions; password mode also masks the text through
				// the password variation.
				inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				listLayout.setVisibility(View.GONE);
				break;
			case 3: //password mode
				textLayout.setVisibility(View.VISIBLE);
				inputLayout.setVisibility(View.VISIBLE);
				inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				listLayout.setVisibility(View.GONE);
				break;
			// List modes hide the text and input areas, and only mode 5 shows the tab header row.
			case 2: //list mode
			case 4: //long list mode
				textLayout.setVisibility(View.GONE);
				inputLayout.setVisibility(View.GONE);
				listLayout.setVisibility(View.VISIBLE);
				tabListRow.setVisibility(View.GONE);
				break;
			case 5: //formatted list mode
				textLayout.setVisibility(View.GONE);
				inputLayout.setVisibility(View.GONE);
				listLayout.setVisibility(View.VISIBLE);
				tabListRow.setVisibility(View.VISIBLE);
				break;
			// An unknown mode leaves visibility as the previous dialog set it.
			default:
				break;
		}
	}

	@Override
	protected void createView()
	{
		if (isCreated()) return;

		LayoutInflater mInflater = (LayoutInflater)NvEventQueueActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then added to the activity's UI container at full size, after
		// which its params are narrowed to a centered WRAP_CONTENT box.
		root 				= (ViewGroup)mInflater.inflate(R.layout.dialog, null);

		NvEventQueueActivity.getInstance().getAndroidUI().addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		FrameLayout.LayoutParams rootLayout = (FrameLayout.LayoutParams)root.getLayoutParams();

		rootLayout.width  		= ViewGroup.LayoutParams.WRAP_CONTENT;
		rootLayout.height 		= ViewGroup.LayoutParams.WRAP_CONTENT;
		rootLayout.gravity 		= Gravity.CENTER;
		root.setLayoutParams(rootLayout);

		// setZ exists only from Lollipop on, so older devices get no elevation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			root.setZ(DialogStyle.elevation);

		bodyView 				= root.findViewById(R.id.dialog_body);
		textLayout 				= root.findViewById(R.id.dialog_text_layout);
		inputLayout 			= root.findViewById(R.id.dialog_input_layout);
		listLayout 				= root.findViewById(R.id.dialog_list_layout);
		tabListRow 				= root.findViewById(R.id.dialog_tablist_row);
		listView 				= root.findViewById(R.id.dialog_list);

		captionView			 	= root.findViewById(R.id.dialog_caption);
		textView 				= root.findViewById(R.id.dialog_text);
		inputField 				= root.findViewById(R.id.dialog_input);

		fieldViews[0]			= root.findViewById(R.id.dialog_field1);
		fieldViews[1]			= root.findViewById(R.id.dialog_field2);
		fieldViews[2]			= root.findViewById(R.id.dialog_field3);
		fieldViews[3]			= root.findViewById(R.id.dialog_field4);

		recyclerView			= root.findViewById(R.id.dialog_list_recycler);

		positiveButton 	= root.findViewById(R.id.button_positive);
		negativeButton 	= root.findViewById(R.id.button_negative);

		positiveText = root.findViewById(R.id.button_positive_text);
		negativeText = root.findViewById(R.id.button_negative_text);

		root.setVisibility(View.GONE);
	}

	public void dismiss()
	{
		if (!isCreated()) return;

		if (activity.getCurrentFocus() != null) {
			InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}

		super.detach();
		// Responses are blocked once the view is detached, so a late click on a stale view sends
		// nothing.
		responsePending = false;
	}

	public void open(final int dialogType, final int mode, final String caption, final String text, final String positiveText, final String negativeText)
	{
		// A request that arrives while a dialog is shown never replaces it. A different dialogType
		// only dismisses the current dialog, and a request with the same type is ignored.
		if (!isCreated())
		{
			//Do not send responses while dialog opening
			responsePending = false;

			this.dialogType = dialogType;

			//Put this params
			this.mode 						= mode;
			this.caption 					= caption;
			this.text 						= text;
			this.positiveLabel 				= positiveText;
			this.negativeLabel 				= negativeText;

			super.ensureCreated();

			// Creation is checked again after ensureCreated, and show is skipped if the view still
			// does not exist.
			if (!isCreated()) return;

			//Show the dialog
			show();
		}
		else
		{
			//If dialog already opened with different dialogType - dismiss it.
			if (this.dialogType != dialogType) dismiss();
		}
	}

	/**
	 * Clears the previous dialog's state. A selectedIndex of -1 means no row is chosen;
	 * sendResponse turns it into 0 in list modes and sends -1 as is in the other modes.
	 */
	void reset() {
		items.clear();
		inputField.setText("");
		selectedIndex = -1;
		selectedText = "";
		fieldWidths[0] = fieldWidths[1] = fieldWidths[2] = fieldWidths[3] = 0;
	}
}
