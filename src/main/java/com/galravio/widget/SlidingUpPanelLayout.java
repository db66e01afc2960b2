/*
 * A two-child layout: child 0 is measured as the main content, and child 1 is placed from
 * slideOffset between its collapsed strip and its full height. Touches that start on the drag view
 * and travel past touch slop are intercepted, and each move turns finger travel into a clamped
 * offset. On release, moveTo jumps to the nearest rest state and fires that state's callback. Each
 * offset change also relayouts, repaints and reports onPanelSlide. While the panel is up, a
 * rectangle over the uncovered main content darkens in step with the offset.
 */
package com.galravio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 上滑面板布局：第一个子视图是主内容，第二个是从底部滑出的面板。面板收起时露出68dp，
 * 按住拖动区（setDragView，未设时为整个面板）可上下拖动，位置用slideOffset表示（0收起，1展开），
 * 松手后停在收起、锚点、展开三者中最近的位置。
 */
public class SlidingUpPanelLayout extends ViewGroup {
	private static final int PANEL_HEIGHT_DP = 68;

	public enum PanelState {
		EXPANDED, COLLAPSED, ANCHORED, DRAGGING
	}

	private final int panelHeight;
	private final int touchSlop;
	private final Paint fadePaint = new Paint();
	// 面板上滑时盖在主内容上的颜色，透明度随slideOffset增加
	private int coveredFadeColor = 0x99000000;
	private int dragViewId;
	// true：主内容占满整个布局，面板盖在上面；false：主内容让出面板收起时的高度
	private boolean overlayed;
	/**
	 * With the default of 1 the anchor equals the expanded offset. A release past halfway then
	 * resolves to ANCHORED, because EXPANDED only wins on a strictly smaller distance.
	 */
	private float anchorPoint = 1f;
	private PanelState state = PanelState.COLLAPSED;
	/**
	 * 0 is collapsed and 1 is fully up. Drags clamp it to that range, but the anchor is used as
	 * given.
	 */
	private float slideOffset;
	private PanelSlideListener listener;
	private boolean canDrag;
	private float downY;
	private float downOffset;

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 68 dp rounded to whole pixels, e.g. 204 px at density 3.
		panelHeight = (int) (PANEL_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setCoveredFadeColor(int color) {
		coveredFadeColor = color;
		invalidate();
	}

	public void setDragView(int dragViewResId) {
		dragViewId = dragViewResId;
	}

	public void setOverlayed(boolean overlayed) {
		this.overlayed = overlayed;
		requestLayout();
	}

	public void setAnchorPoint(float anchorPoint) {
		this.anchorPoint = anchorPoint;
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		this.listener = listener;
	}

	/** 拖动中不起作用，面板停在松手后的位置 */
	public void setPanelState(PanelState state) {
		// While DRAGGING, any requested state is ignored; the release decides where the panel
		// stops.
		if (state == this.state || this.state == PanelState.DRAGGING) {
			return;
		}
		moveTo(state);
	}

	private void moveTo(PanelState state) {
		this.state = state;
		float offset = state == PanelState.EXPANDED ? 1f : state == PanelState.ANCHORED ? anchorPoint : 0f;
		// If the panel is already at the target offset there is no slide or onPanelSlide, but the
		// state callback below still fires.
		if (offset != slideOffset) {
			slide(offset);
			// 监听在onPanelSlide里已改了状态
			if (this.state != state) {
				return;
			}
		}
		// Reached only while the state is still the one requested, so the callback matches where
		// the panel ended.
		if (listener != null) {
			View panel = getChildAt(1);
			if (state == PanelState.EXPANDED) {
				listener.onPanelExpanded(panel);
			} else if (state == PanelState.ANCHORED) {
				listener.onPanelAnchored(panel);
			} else {
				listener.onPanelCollapsed(panel);
			}
		}
	}

	private void slide(float offset) {
		slideOffset = offset;
		// onLayout reads slideOffset, so requestLayout is what actually moves the panel;
		// invalidate redraws the fade.
		requestLayout();
		invalidate();
		if (listener != null) {
			listener.onPanelSlide(getChildAt(1), offset);
		}
	}

	private int slideRange() {
		// Pixels of travel, e.g. a 600 px panel with a 204 px strip slides 396 px.
		return getChildAt(1).getMeasuredHeight() - panelHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		// When not overlayed, the main content stops where the collapsed strip begins, so the
		// strip never covers it.
		getChildAt(0).measure(widthSpec, MeasureSpec.makeMeasureSpec(overlayed ? height : height - panelHeight, MeasureSpec.EXACTLY));
		int panelLayoutHeight = getChildAt(1).getLayoutParams().height;
		int panelSpec;
		// WRAP_CONTENT lets the panel grow up to the layout height. A fixed height is used
		// exactly, even if it is taller than the layout.
		if (panelLayoutHeight == LayoutParams.WRAP_CONTENT) {
			panelSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		} else if (panelLayoutHeight == LayoutParams.MATCH_PARENT) {
			panelSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		} else {
			panelSpec = MeasureSpec.makeMeasureSpec(panelLayoutHeight, MeasureSpec.EXACTLY);
		}
		getChildAt(1).measure(widthSpec, panelSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View main = getChildAt(0);
		View panel = getChildAt(1);
		main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
		// Example: height 1000, strip 204, range 396 and offset 0.5 give top = 1000 − 204 − 198 =
		// 598.
		int top = (int) (getMeasuredHeight() - panelHeight - slideOffset * slideRange());
		panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		// The colour's alpha is scaled by the offset: the default 0x99 (153) at offset 0.5 gives
		// 76, and offset 0 draws nothing.
		int alpha = (int) (Color.alpha(coveredFadeColor) * slideOffset);
		if (child == getChildAt(0) && alpha > 0) {
			// Keeps the colour's RGB and swaps in the scaled alpha. The rectangle ends at the
			// panel's top, so only the uncovered main content darkens.
			fadePaint.setColor(coveredFadeColor & 0xffffff | alpha << 24);
			canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), getChildAt(1).getTop(), fadePaint);
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			downOffset = slideOffset;
			// Id 0 means no drag view was set. An id not found in this layout also falls back to
			// the whole panel.
			View dragView = dragViewId == 0 ? null : findViewById(dragViewId);
			if (dragView == null) {
				dragView = getChildAt(1);
			}
			Rect rect = new Rect(0, 0, dragView.getWidth(), dragView.getHeight());
			// Moves the drag view's bounds into this layout's coordinates, the same ones ev.getX
			// and getY report here.
			offsetDescendantRectToMyCoords(dragView, rect);
			canDrag = rect.contains((int) ev.getX(), (int) ev.getY());
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Only vertical travel beyond touch slop from the DOWN point takes the gesture away
			// from the children.
			return canDrag && Math.abs(ev.getY() - downY) > touchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// canDrag comes from the DOWN seen in onInterceptTouchEvent. A gesture that began off the
		// drag view is refused here, so it goes back up the hierarchy.
		if (!canDrag) {
			return false;
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			state = PanelState.DRAGGING;
			// Measured from the offset at DOWN: from collapsed, a finger moving up 198 px over a
			// 396 px range gives 0.5.
			float offset = downOffset + (downY - ev.getY()) / slideRange();
			slide(Math.max(0f, Math.min(1f, offset)));
		} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && state == PanelState.DRAGGING) {
			// 停到最近的位置：收起、锚点、展开
			PanelState target = PanelState.COLLAPSED;
			// Example with the anchor at 0.5 and the offset at 0.6: the anchor's 0.1 beats
			// collapsed at 0.6, and expanded at 0.4 does not beat 0.1, so the panel anchors.
			float distance = slideOffset;
			if (Math.abs(anchorPoint - slideOffset) < distance) {
				target = PanelState.ANCHORED;
				distance = Math.abs(anchorPoint - slideOffset);
			}
			if (1f - slideOffset < distance) {
				target = PanelState.EXPANDED;
			}
			moveTo(target);
		}
		// Returning true keeps the rest of the drag's events coming here.
		return true;
	}

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);

		void onPanelExpanded(View panel);

		void onPanelCollapsed(View panel);

		void onPanelAnchored(View panel);

		/** 本布局不隐藏面板，不会回调 */
		void onPanelHidden(View panel);
	}
}
