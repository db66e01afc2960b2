/*
 * A wheel picker drawn entirely in onDraw from two values: the selected index and a pixel drag
 * offset. Each string is placed by its row distance from the selection, and its size and opacity
 * shrink with its distance from the centre line. While dragging, the offset grows, and each time
 * it passes half a row the index steps to the neighbour. Lifting the finger drops the offset to
 * zero and reports the selected string.
 */
package com.galravio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择器：显示 5 行，选中项在中间且字最大；上下拖动换项，松手时通知 onSelectListener。
 * setData 后默认选中中间的一项。
 */
public class PickerView extends View {

	private static final int VISIBLE_ROWS = 5;

	private List<String> mDataList = new ArrayList<String>();
	private int mCurrentSelected;
	/** 拖动中的偏移（像素），向下为正 */
	private float mMoveLen;
	private float mLastDownY;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private onSelectListener mSelectListener;

	public interface onSelectListener {
		void onSelect(String text);
	}

	public PickerView(Context context) {
		super(context);
	}

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSelectListener(onSelectListener listener) {
		mSelectListener = listener;
	}

	public void setData(List<String> datas) {
		mDataList = datas;
		// Integer division: 5 items start at index 2, 4 items also at index 2, and an empty list
		// gives 0. The list is kept by reference, not copied.
		mCurrentSelected = datas.size() / 2;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each row is one fifth of the view height, e.g. 50 px in a 250 px view; the centre line
		// moves with the drag offset.
		float itemHeight = (float) getHeight() / VISIBLE_ROWS;
		float centerY = getHeight() / 2f + mMoveLen;
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < mDataList.size(); i++) {
			float y = centerY + (i - mCurrentSelected) * itemHeight;
			float distance = Math.abs(y - getHeight() / 2f) / itemHeight;
			// VISIBLE_ROWS / 2 + 1 is the integer 3, so strings more than three rows from the
			// centre are not drawn.
			if (distance > VISIBLE_ROWS / 2 + 1) {
				continue;
			}
			// 离中间越远字越小、越淡
			float scale = Math.max(0f, 1f - distance / (VISIBLE_ROWS / 2 + 1));
			// At the centre the scale is 1, giving text 0.7 of a row and alpha 255. At 1.5 rows
			// away the scale is 0.5, giving 0.55 of a row and alpha 167.
			mPaint.setTextSize(itemHeight * (0.4f + 0.3f * scale));
			// Only a string within half a row of the centre gets the highlight colour. The
			// setAlpha that follows replaces the colour's own alpha.
			mPaint.setColor(distance < 0.5f ? 0xff3f9fe0 : 0xff333333);
			mPaint.setAlpha((int) (80 + 175 * scale));
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			// Subtracting half of ascent plus descent puts the text's vertical middle on y instead
			// of its baseline.
			canvas.drawText(mDataList.get(i), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float itemHeight = (float) getHeight() / VISIBLE_ROWS;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mMoveLen += event.getY() - mLastDownY;
			mLastDownY = event.getY();
			// 拖过半行就换到相邻项，首尾不再越过
			while (mMoveLen > itemHeight / 2 && mCurrentSelected > 0) {
				mCurrentSelected--;
				mMoveLen -= itemHeight;
			}
			while (mMoveLen < -itemHeight / 2 && mCurrentSelected < mDataList.size() - 1) {
				mCurrentSelected++;
				mMoveLen += itemHeight;
			}
			// Example with 100 px rows at index 2: a 260 px downward drag steps to index 1 (160 px
			// left), then to index 0 (60 px left). It stops at the first item and is clamped to
			// 50.
			mMoveLen = Math.max(-itemHeight / 2, Math.min(itemHeight / 2, mMoveLen));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// There is no settle animation: the offset jumps to zero so the current index is
			// centred, and the listener gets that same index.
			mMoveLen = 0;
			invalidate();
			if (mSelectListener != null && mDataList.size() > 0) {
				mSelectListener.onSelect(mDataList.get(mCurrentSelected));
			}
			break;
		}
		// Consuming every event, DOWN included, is what keeps the MOVE and UP of the gesture
		// coming to this view.
		return true;
	}
}
