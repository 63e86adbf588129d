/*
 * Builds the mind-map editor's pop-up dialogs and loads the resource lists they display. Each show
 * method inflates a layout into an AlertDialog, sets the pause animation on its window, and shows
 * the dialog only while the activity isn't finishing. It then applies fonts and wires click
 * listeners that dismiss the dialog and call back into MindMapActivity with the choice. The picker
 * dialogs look up the clicked position in the list or array the caller passes in, so that list
 * must be in the same order as the grid or rows on screen. The load methods turn the colors, icons
 * and mindmap_styles resources into those lists, and read each style's NodeFrame from a typed
 * array named after it.
 */
package com.dorbevia.manager.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevia.manager.G;
import com.dorbevia.manager.MindMapActivity;
import com.dorbevia.manager.R;
import com.dorbevia.manager.model.BorderShape;
import com.dorbevia.manager.model.LineStyle;
import com.dorbevia.manager.model.LinkShape;
import com.dorbevia.manager.model.NodeFrame;
import com.dorbevia.manager.model.Topic;
import com.dorbevia.manager.model.factory.TreeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible to show Mind Map dialogs.
 */
public class MindMapDialogs
{
	/**
	 * Shows line panel.
	 */
	public static void showLinePanel(final MindMapActivity activity)
	{
		// Every option closes this panel before asking the activity for the next step, so the
		// panel is already dismissed when the picker it leads to is opened.
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_line_panel, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		// Set on the window attributes before show(), so the dialog's first appearance already
		// uses this animation style.
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		// Showing a dialog for a finishing activity can fail to attach a window, so show() is
		// skipped; the rest of the method still wires the unshown view.
		if (!activity.isFinishing())
			dialog.show();

		G.applyFonts((ViewGroup) view);

		view.findViewById(R.id.linePanelColor).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						activity.openLineColorPicker();
					}
				});

		view.findViewById(R.id.linePanelShape).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						activity.openLinePicker();
					}
				});

		view.findViewById(R.id.linePanelStyle).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						activity.openLineDashPicker();
					}
				});

		view.findViewById(R.id.linePanelDelete).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						activity.deleteLine();
					}
				});
	}

	/**
	 * Shows add new member popup.
	 */
	public static void showAddMemberPopup(final MindMapActivity activity,
			final int x, final int y)
	{

		// x and y are not used for layout here; they are only handed on to addNode when the user
		// confirms.
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(
				R.layout.add_new_member_popup, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		G.applyFonts((ViewGroup) view);

		if (!activity.isFinishing())
			dialog.show();

		final EditText textInput = view.findViewById(R.id.edtText);
		final EditText mobileInput = view
				.findViewById(R.id.edtMobile);
		final EditText addressInput = view
				.findViewById(R.id.edtAddress);
		final EditText userNameInput = view
				.findViewById(R.id.edtUserName);
		final EditText noteInput = view
				.findViewById(R.id.edtNote);

		((TextView) view.findViewById(R.id.txtTitle))
				.setText(activity.getString(R.string.add_new_member));

		View ok = view.findViewById(R.id.btnOk);
		ok.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the name is required. An empty name shakes the field and returns without
				// dismissing, so the user can retry. A single space has length 1 and passes.
				// Mobile, user name, address and note are sent even when empty.
				if (textInput.getText().toString().length() < 1)
				{
					Animation shake = AnimationUtils.loadAnimation(activity,
							R.anim.shake);
					textInput.startAnimation(shake);
					return;
				}

				// Arguments go in the order name, x, y, mobile, user name, address, note, which is
				// not the order the fields are read above; keep it aligned with addNode's
				// parameters.
				activity.addNode(textInput.getText().toString(), x, y,
						mobileInput.getText().toString(), userNameInput
								.getText().toString(), addressInput.getText()
								.toString(),noteInput.getText().toString());

				dialog.dismiss();
			}
		});

		view.findViewById(R.id.btnCansel).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
	}

	/**
	 * Shows member options menu.
	 */
	public static void showMemberOptions(final MindMapActivity activity,
			Topic selectedNode)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(
				R.layout.member_option_popup, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		if (!activity.isFinishing())
			dialog.show();

		G.applyFonts((ViewGroup) view);

		// Paste is offered only while copiedNode holds a node.
		if (activity.copiedNode == null)
			view.findViewById(R.id.panelPaste).setVisibility(View.GONE);

		// Identity comparison with the root: the root can't be deleted or cut, so both rows are
		// hidden. Their listeners below are still attached, but a GONE view receives no clicks.
		if (selectedNode == activity.getRootNode())
		{
			view.findViewById(R.id.panelDelete).setVisibility(View.GONE);
			view.findViewById(R.id.panelCut).setVisibility(View.GONE);
		}

		// A node with no children has nothing to collapse, so the collapse row is removed.
		if (selectedNode.getChildren().size() < 1)
			view.findViewById(R.id.panelCollaps).setVisibility(View.GONE);

		int collapsIconID = R.string.ic_collapse;

		TextView collapseIconView = view
				.findViewById(R.id.colaps_icon);
		TextView collapseLabelView = view.findViewById(R.id.colaps_text);

		// Icon and label switch together. If any child is already collapsed, the row shows
		// ic_uncollapse with the uncollapse text; otherwise it keeps ic_collapse with the collapse
		// text.
		if (selectedNode.hasCollapsedChild())
		{
			collapsIconID = R.string.ic_uncollapse;
			collapseLabelView.setText(activity.getString(R.string.uncollapse));
		}
		else
			collapseLabelView.setText(activity.getString(R.string.collapse));

		collapseIconView.setText(activity.getString(collapsIconID));

		view.findViewById(R.id.panelNew).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						activity.addChildAtCenter();
					}
				});

		view.findViewById(R.id.panelView).setOnClickListener(
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Unlike the other rows, this one requests the edit popup before
						// dismissing the menu.
						activity.showEditNodePopup();
						dialog.dismiss();
					}
				});

		view.findViewById(R.id.panelText).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						activity.openTextEditor();
					}
				});

		view.findViewById(R.id.panelBackground).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						activity.openNodeColorPicker();
					}
				});

		view.findViewById(R.id.panelBorder).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						activity.openBorderPicker();
					}
				});

		view.findViewById(R.id.panelIcon).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						activity.openIconPicker();
					}
				});

		view.findViewById(R.id.panelShape).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						activity.openShapePicker();
					}
				});

		view.findViewById(R.id.panelDelete).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						activity.deleteNode();
					}
				});

		view.findViewById(R.id.panelCopy).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						activity.copyNode();
					}
				});

		view.findViewById(R.id.panelCut).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						activity.cutNode();
					}
				});

		view.findViewById(R.id.panelPaste).setOnClickListener(
				new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						activity.pasteNode();
					}
				});

		view.findViewById(R.id.panelCollaps).setOnClickListener(
				new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						// One row toggles both ways; the label chosen above tells the user which
						// way this tap will go.
						activity.toggleSelectedSubtree();
					}
				});
	}

	/**
	 * Shows background pick for mind map.
	 */
	public static void showBackgroundColorDialog(
			final MindMapActivity activity, final List<Integer> colors)
	{
		// The grid builds its swatches from the colors resource on its own, while the tap is
		// resolved against the caller's list. That list must therefore be in resource order, as
		// loadColorList returns it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_color, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		((TextView) view.findViewById(R.id.txtTitle)).setText(activity
				.getText(R.string.background_color));

		if (!activity.isFinishing())
			dialog.show();

		GridView gridView = view.findViewById(R.id.dialogColor);
		gridView.setAdapter(new ColorGridAdapter(activity));
		gridView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int index, long id)
			{
				// Example: tapping the third swatch gives index 2, and colors.get(2) is passed to
				// changeBackground.
				activity.changeBackground(colors.get(index));
				dialog.dismiss();
			}
		});

		// txtYes only closes the dialog; nothing is applied unless a swatch was tapped.
		view.findViewById(R.id.txtYes).setOnClickListener(
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

		G.applyFonts((ViewGroup) view);
	}

	/**
	 * Shows border pick for mind map.
	 */
	public static void showBorderColorDialog(final MindMapActivity activity,
			final List<Integer> colors)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_color, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		((TextView) view.findViewById(R.id.txtTitle)).setText(activity
				.getText(R.string.border_color));

		if (!activity.isFinishing())
			dialog.show();

		GridView gridView = view.findViewById(R.id.dialogColor);
		gridView.setAdapter(new ColorGridAdapter(activity));
		gridView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int index, long id)
			{
				// Same picker as the background dialog; only the title and this callback differ.
				activity.setNodeBorderColor(colors.get(index));
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.txtYes).setOnClickListener(
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

		G.applyFonts((ViewGroup) view);
	}

	/**
	 * Shows icon pick for mind map.
	 */
	public static void showIconDialog(final MindMapActivity activity,
			final String[] icons)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_icon, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		((TextView) view.findViewById(R.id.txtTitle)).setText(activity
				.getText(R.string.edit_icon));

		if (!activity.isFinishing())
			dialog.show();

		GridView gridView = view.findViewById(R.id.dialogIcon);
		// Cells come from IconAdapter, but the chosen value comes from icons[index], so both must
		// list the icons in the same order.
		gridView.setAdapter(new IconAdapter(activity));
		gridView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int index, long id)
			{
				// The icon's name string, not its position, is what the activity receives.
				activity.setNodeIcon(icons[index]);
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.txtYes).setOnClickListener(
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

		G.applyFonts((ViewGroup) view);
	}

	/**
	 * Shows line color pick for mind map.
	 */
	public static void showLineColorDialog(final MindMapActivity activity,
			final List<Integer> colors)
	{
		// Same grid picker as the other color dialogs, but the chosen color is sent to
		// setLineColor under the generic color title.
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_color, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		if (!activity.isFinishing())
			dialog.show();

		G.applyFonts((ViewGroup) view);

		((TextView) view.findViewById(R.id.txtTitle)).setText(activity
				.getText(R.string.color));

		view.findViewById(R.id.txtYes).setOnClickListener(
				new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

		GridView gridView = view.findViewById(R.id.dialogColor);
		gridView.setAdapter(new ColorGridAdapter(activity));
		gridView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int index, long id)
			{
				activity.setLineColor(colors.get(index));
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shows link shape (straight or curved) dialog for mind map.
	 */
	public static void showLinkShapeDialog(final MindMapActivity activity)
	{
		// Two fixed choices map directly to LinkShape values. There is no cancel button, so
		// leaving without a choice relies on the dialog's default back and outside-touch
		// cancelling.
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(
				R.layout.line_shape_popup, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		if (!activity.isFinishing())
			dialog.show();

		G.applyFonts((ViewGroup) view);

		view.findViewById(R.id.stright).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						activity.setLineType(LinkShape.STRAIGHT);
						dialog.dismiss();
					}
				});

		view.findViewById(R.id.curved).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.setLineType(LinkShape.CURVED);
				dialog.dismiss();
			}
		});

	}

	/**
	 * Shows line dash style dialog for mind map.
	 */
	public static void showDashStyleDialog(final MindMapActivity activity)
	{
		// Five view ids map one-to-one to LineStyle values. Each applies the style and then
		// dismisses.
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_line_shape, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		G.applyFonts((ViewGroup) view);
		if (!activity.isFinishing())
			dialog.show();

		view.findViewById(R.id.solid).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.setLineDashStyle(LineStyle.SOLID);
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.round_dot).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						activity.setLineDashStyle(LineStyle.ROUND_DOTS);
						dialog.dismiss();
					}
				});

		view.findViewById(R.id.square_dot).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						activity.setLineDashStyle(LineStyle.SQUARE_DOTS);
						dialog.dismiss();
					}
				});

		view.findViewById(R.id.dashes).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.setLineDashStyle(LineStyle.DASHES);
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.dash_dot).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						activity.setLineDashStyle(LineStyle.DASHES_DOTS);
						dialog.dismiss();
					}
				});
	}

	/**
	 * Shows node shape dialog.
	 */
	public static void showBorderShapeDialog(final MindMapActivity activity)
	{
		// Seven view ids map one-to-one to BorderShape values, all routed through
		// setNodeShapeFromPicker.
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_node_shape, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		G.applyFonts((ViewGroup) view);

		if (!activity.isFinishing())
			dialog.show();

		view.findViewById(R.id.rectengle).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						activity.setNodeShapeFromPicker(BorderShape.RECTANGLE);
						dialog.dismiss();
					}
				});

		view.findViewById(R.id.rounded_rectengle).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						activity.setNodeShapeFromPicker(BorderShape.ROUNDEDRECTANGLE);
						dialog.dismiss();
					}
				});

		view.findViewById(R.id.oval).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.setNodeShapeFromPicker(BorderShape.OVAL);
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.circle).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						activity.setNodeShapeFromPicker(BorderShape.CIRCULAR);
						dialog.dismiss();
					}
				});

		view.findViewById(R.id.no_border).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// No border is picked like any other shape rather than being a separate
						// toggle.
						activity.setNodeShapeFromPicker(BorderShape.NOBORDER);
						dialog.dismiss();
					}
				});

		view.findViewById(R.id.hexagonal).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						activity.setNodeShapeFromPicker(BorderShape.HEXAGONAL);
						dialog.dismiss();
					}
				});

		view.findViewById(R.id.octagonal).setOnClickListener(
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						activity.setNodeShapeFromPicker(BorderShape.OCTAGONAL);
						dialog.dismiss();
					}
				});
	}

	/**
	 * Shows get name dialog for mind map.
	 */
	public static void showGetNamePopup(final MindMapActivity activity, final String text)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(
				R.layout.get_name_popup, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		G.applyFonts((ViewGroup) view);

		if (!activity.isFinishing())
			dialog.show();

		// The field is prefilled with the node's current text, so confirming without edits keeps
		// it unchanged.
		final EditText textInput = view.findViewById(R.id.edt);
		TextView ok = view.findViewById(R.id.btnOk);
		TextView cancel = view.findViewById(R.id.btnCansel);

		textInput.append(text);
		
		ok.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The Editable's length is checked without trimming, so a lone space is accepted
				// as the node text. Only an empty field shakes and keeps the dialog open.
				if (textInput.getText().length() < 1)
				{
					Animation shake = AnimationUtils.loadAnimation(activity,
							R.anim.shake);
					textInput.startAnimation(shake);
					return;
				}

				activity.setNodeText(textInput.getText().toString());
				dialog.dismiss();
			}
		});

		cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shows style list for mind map.
	 */
	public static void showStyleList(final MindMapActivity activity,
			final List<NodeFrame> styles)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(
				R.layout.popup_list, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		if (!activity.isFinishing())
			dialog.show();

		((TextView) view.findViewById(R.id.txtTitle)).setText(activity
				.getText(R.string.style));

		LinearLayout lytAll = view.findViewById(R.id.lytAll);
		
		// Sized from styles, so the loop inflates exactly one row per style in list order.
		String[] styleNames = new String[styles.size()];
		
		for (int i = 0; i < styleNames.length; i++)
		{
			// Each row is inflated with no parent and appended to lytAll, so on-screen order
			// equals list order.
			View row = G.getLayoutInflater().inflate(
					R.layout.popup_list_single, null);
			TextView caption = row.findViewById(R.id.txt);

			// The caption becomes a string resource name by replacing spaces with underscores; for
			// example, a caption "Dark Blue" looks up the string Dark_Blue. Every style caption
			// therefore needs a matching string resource.
			caption.setText(activity.getString(activity.getResources()
					.getIdentifier(styles.get(i).getCaption().replace(" ", "_"),
							"string", activity.getPackageName())));

			// Each row captures its own index, so tapping the second row applies styles.get(1).
			final int index = i;
			row.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					activity.applyTheme(styles.get(index));
					dialog.dismiss();
				}
			});

			lytAll.addView(row);
		}

		view.findViewById(R.id.txtYes).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

		// Called after the loop, so the added rows are part of the tree passed to applyFonts.
		G.applyFonts((ViewGroup) view);
	}

	/**
	 * Shows node background color pick for mind map.
	 */
	public static void showNodeColorDialog(final MindMapActivity activity,
			final List<Integer> colors)
	{
		// Shares the background_color title with the map background dialog; only the callback,
		// setNodeBackgroundColor, tells them apart.
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_color, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();

		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		((TextView) view.findViewById(R.id.txtTitle)).setText(activity
				.getText(R.string.background_color));

		if (!activity.isFinishing())
			dialog.show();

		GridView gridView = view.findViewById(R.id.dialogColor);
		gridView.setAdapter(new ColorGridAdapter(activity));
		gridView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int index, long id)
			{
				activity.setNodeBackgroundColor(colors.get(index));
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.txtYes).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

		G.applyFonts((ViewGroup) view);
	}

	/**
	 * Loads Mind Map style.
	 */
	@SuppressLint("all")
	private static NodeFrame loadMindMapStyle(MindMapActivity c, String styleName)
	{
		// Reads the typed array named after the style with spaces turned into underscores. Slot 0
		// is a border code, and slots 1 to 3 are colors stored as top, left and level. Each slot
		// falls back to a default when it is undefined.
		Resources res = c.getResources();

		TypedArray ta = res.obtainTypedArray(res.getIdentifier(
				styleName.replace(" ", "_"), "array", c.getPackageName()));

		NodeFrame frame = new NodeFrame();

		// The default shape is converted with toCode so getInt can return it, and fromCode turns
		// whatever int is read back into a BorderShape.
		frame.setBorder(BorderShape.fromCode(ta.getInt(0,BorderShape.toCode(TreeUtils.defaultShape))));
		frame.setTop(ta.getInt(1, Color.parseColor(TreeUtils.defaultBorderColor)));
		frame.setLeft(ta.getInt(2, Color.parseColor(TreeUtils.defaultBgColor)));
		frame.setLevel(ta.getInt(3, Color.parseColor("#e9e9e9")));
		// The raw name with spaces is kept; showStyleList does its own space-to-underscore
		// conversion when it looks up the caption.
		frame.setCaption(styleName);

		// A TypedArray must be recycled after use; every value needed has already been copied into
		// the frame.
		ta.recycle();

		return frame;
	}

	/**
	 * Loads colors list.
	 */
	public static List<Integer> loadColorList(Context c)
	{
		// Parses the same colors array as ColorGridAdapter in the same order, so a grid index
		// picks the matching entry here. Color.parseColor throws IllegalArgumentException for an
		// entry it can't parse.
		List<Integer> colors = new ArrayList<Integer>();
		String[] colorNames = c.getResources().getStringArray(R.array.colors);

		for (String colorName : colorNames)
			colors.add(Color.parseColor(colorName));

		return colors;
	}

	/**
	 * Loads font icons.
	 */
	public static String[] loadIconNames(Context c)
	{
		// Returned in resource order, which is the order showIconDialog uses to resolve
		// icons[index].
		return c.getResources().getStringArray(R.array.icons);
	}

	/**
	 * Loads Mind Map styles.
	 */
	public static List<NodeFrame> loadMindMapStyles(MindMapActivity activity)
	{
		// Builds one NodeFrame per name, in array order. Each name must also match a typed array
		// resource once spaces become underscores, because loadMindMapStyle looks it up that way.
		String[] themeNames = activity.getResources().getStringArray(
				R.array.mindmap_styles);

		List<NodeFrame> styles = new ArrayList<NodeFrame>();

		for (String themeName : themeNames)
			styles.add(loadMindMapStyle(activity, themeName));

		return styles;
	}
}
