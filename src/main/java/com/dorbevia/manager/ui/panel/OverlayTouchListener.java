/*
 * Lets the user pick a connector line by touch: only touches near the drawn line reach the gesture
 * detector, and a single or double tap stores the connector's line in activity.selectedLine and
 * opens the line panel.
 */
package com.dorbevia.manager.ui.panel;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dorbevia.manager.MindMapActivity;
import com.dorbevia.manager.dialog.MindMapDialogs;
import com.dorbevia.manager.render2.ConnectorView;

public class OverlayTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener
{
	private GestureDetector gestureDetector = new GestureDetector(this);
	private ConnectorView lineView;
	private MindMapActivity activity;
	
	public OverlayTouchListener(MindMapActivity activity, ConnectorView lineView)
	{
		super();
		this.lineView=lineView;
		this.activity=activity;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		activity.selectedLine = lineView.getLine();
		MindMapDialogs.showLinePanel(activity);
		return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		activity.selectedLine = lineView.getLine();
		MindMapDialogs.showLinePanel(activity);
		return true;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int[] loc=new int[2];
		activity.canvasLayout.getLocationInWindow(loc);
		// Raw screen coordinates minus canvasLayout's window position give canvas coordinates;
		// returning false for a far touch leaves the event unconsumed for other handlers.
		if(lineView.isNear(Math.round(event.getRawX()-loc[0]),Math.round(event.getRawY())-loc[1]))
		{
			gestureDetector.onTouchEvent(event);
			return true;
		}
		else
			return false;
	}
}
