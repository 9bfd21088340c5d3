/*
 * A custom Android view that draws one month as a 7x7 grid. Row 0 holds the year.month label, the
 * previous and next arrow icons and the weekday labels, and rows 1 to 6 hold the day numbers, with
 * photo thumbnails fetched per day from the owning ShowCalendarActivity. setActivity must come
 * before setToday, shiftMonth or drawing, because updateMonthTimes calls the activity to reload
 * photos and onDraw asks it for thumbnails. onDraw draws nothing until setToday has built
 * todayKey, and it relies on onSizeChanged having set the tile sizes, text sizes, icon bounds and
 * the rects exposed as public fields. The selection is kept as a grid cell (selX, selY), and
 * setSelection maps that cell to selectedDay.
 */
package org.dalvero.zipperplus.photocalendar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

import org.dalvero.zipperplus.photocalendar.ShowCalendarActivity;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.DensityUtil;

/**
 * Holds the shown month in the public fields year and month, where month is zero-based as in
 * Calendar.MONTH.
 */
public class CalendarView extends View {

	/** 배경색 */
	private Paint backgroundPaint;
	/** 그림자색 */
	private Paint darkPaint;
	/** 선택색 */
	private Paint highlightPaint;
	/** 옅은선색 */
	private Paint lightLinePaint;
	/** 전경 text 색 */
	private int foregroundColor;
	/** 그림자색 */
	private int darkColor;
	/** 텍스트 */
	private Paint textPaint;
	/** 회색 */
	private Paint dimTextPaint;

	private Paint labelPaint;
	/** 일요일 글자색 */
	private int sundayColor;
	/** 토요일 글자색 */
	private int saturdayColor;
	/** 평일 글자색 */
	private int weekdayColor;
	/** 이미지 위 글자색 */
	private int selectedTextColor;

	/** 년+월을 보여주기 위한 텍스트 사이즈 */
	private float monthTextSize;
	/** 요일을 보여주기 위한 텍스트 사이즈 */
	private float weekLabelTextSize;
	/** 월 day를 보여주기 위한 텍스트 사이즈 */
	private float dayTextSize;
	/** 작은 글자를 위한 텍스트 사이즈 */
	private float smallTextSize;

	/** 타일 너비 */
	private float tileWidth;
	/** 타일 너비의 절반 */
	private float tileHalfWidth;
	/** 타일 높이 */
	private float tileHeight;
	/** 타일 높이의 4분의 1 */
	private float tileQuarterHeight;
	/** 타일 안 텍스트 기준선 오프셋 */
	private float baselineOffset;

	/** 선정된 구역 */
	private int selX;
	/**
	 * The selected cell: column 0 to 6 with Sunday first, and row 0 to 6 where row 0 is the
	 * header; setSelection clamps both to that range.
	 */
	private int selY;

	/** 달력이 시작하는 월의 첫번째 요일 */
	private int firstWeekday;
	/** 표시 월의 시작/끝 시간 */
	public long monthStartMillis;
	/**
	 * Local midnight of the month's first day, and of the next month's first day as an exclusive
	 * end, both in epoch milliseconds.
	 */
	public long monthEndMillis;
	/** 달력에서 shift시에 정해주는 월의 일수 */
	private int daysInMonth;
	/** 이전월의 일수 */
	private int daysInPrevMonth;
	/** 현재년 */
	public int year;
	/** 현재월 */
	public int month;
	/** 선정된 day */
	public int selectedDay;
	/** .the key for today = year+"."+month+"."+day */
	public String todayKey;
	/** 오늘 날짜 */
	public int today;
	/** 월년 표시 */
	private String monthLabel;
	/** 요일따라 표시 */
	private String[] dayLabels;

	/**
	 * Pixel bounds of the selected tile, reset in onSizeChanged, in setSelection and whenever
	 * onDraw reaches selectedDay; stroked at the end of onDraw.
	 */
	private final Rect selectedRect = new Rect();
	/** selected rectangle의 stroke size */
	private float strokeWidth;

	private final RectF selectedRectF = new RectF();

	/**
	 * Set in onSizeChanged; onDraw uses its horizontal center and its top as the position and
	 * baseline of the month label.
	 */
	public Rect monthTextBounds;
	/**
	 * The month label's area widened by 20 px on every side.
	 */
	public Rect monthTextTouchRect;

	private Drawable prevMonthIcon;

	private Drawable nextMonthIcon;

	private Context context;

	private ShowCalendarActivity activity;

	/** 이전월 버튼 이미지의 외곽선 */
	public Rect prevButtonRect;
	/** 다음월 버튼 이미지의 외곽선 */
	public Rect nextButtonRect;
	/**
	 * viewWidth is used to center the month label horizontally.
	 */
	private int viewWidth;
	private int viewHeight;

	public CalendarView(Context context) {
		super(context);

		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	/**
	 * Loads every paint and color from resources once; the text sizes are applied later in
	 * onSizeChanged and onDraw.
	 */
	private void init(Context context) {
		this.context = context;

		setFocusable(true);

		setFocusableInTouchMode(true);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.WHITE);

		darkPaint = new Paint();
		darkPaint.setColor(this.getResources().getColor(R.color.cal_dark));

		highlightPaint = new Paint();
		highlightPaint.setColor(this.getResources().getColor(R.color.cal_hilite));

		lightLinePaint = new Paint();
		lightLinePaint.setColor(this.getResources().getColor(R.color.cal_light));

		foregroundColor = this.getResources().getColor(R.color.cal_foreground);
		darkColor = this.getResources().getColor(R.color.cal_dark);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(foregroundColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setSubpixelText(true);
		textPaint.setDither(true);
		textPaint.setFakeBoldText(false);
		dimTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dimTextPaint.setColor(darkColor);
		dimTextPaint.setStyle(Paint.Style.FILL);

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(foregroundColor);
		labelPaint.setStyle(Paint.Style.FILL);

		sundayColor = this.getResources().getColor(R.color.cal_sunday);
		saturdayColor = this.getResources().getColor(R.color.cal_satday);
		weekdayColor = this.getResources().getColor(R.color.cal_normalday);
		selectedTextColor = Color.rgb(255, 255, 255);

		prevMonthIcon = getResources().getDrawable(R.drawable.prev_month);
		// SRC_IN keeps only the icon's alpha shape and fills it with dark gray.
		prevMonthIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
		nextMonthIcon = getResources().getDrawable(R.drawable.next_month);
		nextMonthIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Scales the drawable about the center of its current bounds. A scale of 1 or more is read as
	 * a percent, so 60 becomes 0.6, while values below 1 are used as they are. save and restore
	 * keep the transform from reaching later draws.
	 */
	private void drawScaledDrawable(Canvas canvas, Drawable drawable, float scale) {
		canvas.save();
		Rect bound = drawable.getBounds();
		float fromX = bound.exactCenterX();
		float fromY = bound.exactCenterY();
		if (scale >= 1) {
			scale /= 100f;
		}
		canvas.translate(fromX, fromY);
		canvas.scale(scale, scale);
		canvas.translate(-fromX, -fromY);
		drawable.draw(canvas);
		canvas.restore();
	}

	/**
	 * 지정된 셀위치로 rectangle 설정하기
	 * 
	 * @param weekY 주수
	 * @param weekday 요일
	 * @param w 결과 rectangle
	 * @param inset 안쪽 여백
	 */
	private void computeTileRectF(int weekday, int weekY, RectF w, int inset) {
		// Maps cell (weekday, weekY) to a rect shrunk by inset on each side and truncated to whole
		// pixels; e.g. a tileWidth of 100, weekday 2 and inset 2 give left 202 and right 298.
		float childLeft = getTileWidth() * weekday;
		float childTop = getTileHeight() * weekY;
		float childWidth = getTileWidth() * weekday + getTileWidth();
		float childHeight = getTileHeight() * weekY + getTileHeight();
		w.set((int) (childLeft + inset), (int) (childTop + inset), (int) (childWidth - inset), (int) (childHeight - inset));
	}

	/**
	 * 지정된 셀위치로 rectangle 설정하기
	 * 
	 * @param weekY 주수
	 * @param weekday 요일
	 * @param w 결과 rectangle
	 */
	private void computeTileRect(int weekday, int weekY, Rect w) {
		// Same cell mapping without inset; e.g. a tileWidth of 102.86 and weekday 3 give left 308
		// and right 411 after truncation.
		int childLeft = (int) (getTileWidth() * weekday);
		int childTop = (int) (getTileHeight() * weekY);
		int childWidth = (int) (getTileWidth() * weekday + getTileWidth());
		int childHeight = (int) (getTileHeight() * weekY + getTileHeight());
		w.set(childLeft, childTop, childWidth, childHeight);
	}

	/**
	 * 주어진 월수로 월을 이동 하기
	 * 
	 * @param n 이동할월수(0, +1, -1)
	 */
	public void shiftMonth(int n) {
		// Anchors on day 1 before adding n months, so Calendar rolls the year as needed, e.g.
		// month 11 plus 1 becomes month 0 of the next year.
		Calendar c = Calendar.getInstance();
		c.set(year, month, 1);
		c.setFirstDayOfWeek(Calendar.SUNDAY);
		c.add(Calendar.MONTH, n);
		// 월 계산 정보 업데이트
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		// today becomes 1 here, because the calendar stays on day 1; todayKey is not rebuilt.
		today = c.get(Calendar.DATE);
		// c is still on day 1, which applyCalendar uses to move the selection when selectedDay no
		// longer fits.
		applyCalendar(c, true);
	}

	/** 화면으로 보여질 월의 정보 업데이트 */
	public void updateMonthInfo() {
		// firstWeekday follows Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday, so
		// onDraw leaves firstWeekday - 1 leading cells in row 1.
		Calendar calFirstDay = Calendar.getInstance();
		calFirstDay.set(year, month, 1);
		calFirstDay.setFirstDayOfWeek(Calendar.SUNDAY);
		daysInMonth = calFirstDay.getActualMaximum(Calendar.DATE);
		firstWeekday = calFirstDay.get(Calendar.DAY_OF_WEEK);

		// 이전월의 일수
		Calendar calPrev = Calendar.getInstance();
		// For January, month - 1 is -1, and the lenient Calendar turns it into December of the
		// previous year.
		calPrev.set(year, month - 1, 1);
		daysInPrevMonth = calPrev.getActualMaximum(Calendar.DATE);

		// Adds 1 because Calendar months are zero-based, e.g. month 2 is shown with "03" after the
		// dot.
		monthLabel = String.format("%d.%02d", year, month + 1);
	}

	public void notifyDataChanged() {
	}

	/**
	 * 일정을 설정하기
	 * 
	 * @param cal 설정날로 월업데이트
	 * @param forceReload
	 */
	public void applyCalendar(Calendar cal, boolean forceReload) {
		// Rebuilds the grid data and the month's time range, which also makes the activity reload
		// its photos. Then it keeps the selection inside the new month and redraws.
		updateMonthInfo();

		updateMonthTimes();

		//표시할 월에 선정된날짜가 없는지..
		int mDaysInMonth = cal.getActualMaximum(Calendar.DATE);
		// E.g. selectedDay 31 in a 30-day month. cal is on day 1, so its day-of-week column in row
		// 1 is the cell of day 1, and setSelection resolves it to selectedDay 1.
		if (selectedDay > mDaysInMonth) {
			// 첫 주의 해당 요일로 선정하기
			int dayofweek = cal.get(Calendar.DAY_OF_WEEK) - 1;
			setSelection(dayofweek, 1);
		}
		invalidate();
	}

	/**
	 * 표시할 월의 시작/끝 시간 업데이트
	 */
	public void updateMonthTimes() {
		// The deprecated Date constructor takes years since 1900 and builds local time; month + 1
		// past 11 rolls into the next year.
		Date oldFirstTime = new Date(year - 1900, month, 1);
		Date newFirstTime = new Date(year - 1900, month + 1, 1);
		monthStartMillis = oldFirstTime.getTime();
		monthEndMillis = newFirstTime.getTime();

		// 일정정보 업데이트 시키기
		activity.reloadPhotos();
	}

	/** {@inheritDoc} */
	@Override
	protected void onDraw(Canvas canvas) {

		// setToday sets todayKey, so the view stays blank until it has been called.
		if (todayKey == null) {
			// 뷰의 정보를 만들어주는 중임으로 아직 완료되지 않으면 그리지 말기...
			return;
		}

		// 배경지우기
		canvas.drawRect(0, 0, getWidth(), getHeight(), this.backgroundPaint);
		// 7x7 그리드 그리기
		for (int i = 0; i < 7; i++) {
			// Vertical lines start 0.6 tile heights down, below the month header. Each line is
			// drawn twice, one pixel apart, in the light and highlight colors.
			canvas.drawLine(this.getTileWidth() * i, this.getTileHeight() * 1 - (this.getTileHeight() * 0.4f), this.getTileWidth() * i, this.getTileHeight() * 7,
					lightLinePaint);
			canvas.drawLine(this.getTileWidth() * i + 1, this.getTileHeight() * 1 - (this.getTileHeight() * 0.4f), this.getTileWidth() * i + 1,
					this.getTileHeight() * 7, this.highlightPaint);
		}

		int weekHeight = 1;
		// Separates the month header from the weekday labels; the loop below then draws the row
		// borders 1 through 7.
		canvas.drawLine(0, this.getTileHeight() * 0.6f, getWidth(), this.getTileHeight() * 0.6f, lightLinePaint);
		canvas.drawLine(0, this.getTileHeight() * 0.6f + 1, getWidth(), this.getTileHeight() * 0.6f + 1, this.highlightPaint);

		for (int i = weekHeight; i <= 7; i++) {
			canvas.drawLine(0, this.getTileHeight() * i, getWidth(), this.getTileHeight() * i, lightLinePaint);
			canvas.drawLine(0, this.getTileHeight() * i + 1, getWidth(), this.getTileHeight() * i + 1, this.highlightPaint);
		}

		textPaint.setColor(this.foregroundColor);
		textPaint.setTextSize(monthTextSize);
		textPaint.setTextAlign(Align.CENTER);
		labelPaint.setTextAlign(Align.CENTER);

		// Horizontal center of monthTextBounds, with its top used as the text baseline.
		canvas.drawText(this.monthLabel, monthTextBounds.left + (monthTextBounds.width() / 2), monthTextBounds.top, this.textPaint);
		Rect rect = new Rect();
		textPaint.getTextBounds(monthLabel, 0, 1, rect);
		// ay is roughly the vertical middle of the label, half the ascent above its baseline. Both
		// icons are recentered on it by editing their bounds in place through getBounds(), which
		// replaces the top and bottom set in onSizeChanged.
		int ay = monthTextBounds.top - (int) (Math.abs(textPaint.getFontMetrics().ascent) / 2);
		int imgHeight = prevMonthIcon.getIntrinsicHeight();
		prevMonthIcon.getBounds().top = ay - imgHeight / 2;
		prevMonthIcon.getBounds().bottom = prevMonthIcon.getBounds().top + imgHeight;
		imgHeight = nextMonthIcon.getIntrinsicHeight();
		nextMonthIcon.getBounds().top = ay - imgHeight / 2;
		nextMonthIcon.getBounds().bottom = nextMonthIcon.getBounds().top + imgHeight;
		// Drawn at 60 percent, shrunk about their bounds center.
		drawScaledDrawable(canvas, prevMonthIcon, 60);
		drawScaledDrawable(canvas, nextMonthIcon, 60);

		int y = 0;

		// Weekday labels: column 0 takes the Sunday color, column 6 the Saturday color and the
		// rest the weekday color. dayLabels comes from setToday and needs at least 7 entries.
		Paint w = new Paint(Paint.ANTI_ALIAS_FLAG);
		w.setTextSize(weekLabelTextSize);
		w.setSubpixelText(true);
		w.setTextAlign(Align.CENTER);

		// 주간 글씨 표시
		for (int i = y; i < 7; i++) {
			if (i == 0) {
				w.setColor(this.getResources().getColor(R.color.cal_sunday));
			} else if (i == 6) {
				w.setColor(this.getResources().getColor(R.color.cal_satday));
			} else {
				w.setColor(this.getResources().getColor(R.color.cal_normalday));
			}

			canvas.drawText(dayLabels[i], this.getTileWidth() * i + tileHalfWidth, baselineOffset * 2, w);
		}
		y++;

		// day starts at or below 1 so it reaches 1 at column firstWeekday - 1 of row 1. E.g.
		// firstWeekday 4 starts day at -2, and after a 30-day month the three leading cells show
		// 28, 29 and 30.
		int day = 1 - (firstWeekday - 1);
		int prevMonthDay = daysInPrevMonth - (firstWeekday - 2);
		int loopMonthDay = 1;

		// Row holding the month's last day; days of the next month are shown only in that row, so
		// any rows after it stay empty.
		int endDate = 0;

		textPaint.setTextSize(dayTextSize);

		// 날짜 그리드
		for (int weekY = y; weekY < 7; weekY++) {
			for (int weekday = 0; weekday < 7; weekday++, day++) {
				if (weekY == 1 && weekday < (firstWeekday - 1)) {
					canvas.drawText(String.valueOf(prevMonthDay), this.getTileWidth() * weekday + tileHalfWidth, this.getTileHeight() * weekY + baselineOffset,
							dimTextPaint);
					++prevMonthDay;
				} else if (day > daysInMonth) {
					if (weekY == endDate) {
						canvas.drawText(String.valueOf(loopMonthDay), this.getTileWidth() * weekday + tileHalfWidth, this.getTileHeight() * weekY + baselineOffset,
								dimTextPaint);
						++loopMonthDay;
					}
				} else {
					// 이미지 처리 부분
					Bitmap bitmap = this.activity.getThumbnail(day);
					boolean hasImage = false;
					if (bitmap != null) {
						//그릴 이미지 영역..
						Rect dst = new Rect();
						computeTileRect(weekday, weekY, dst);
						canvas.drawBitmap(bitmap, null, dst, null);
						hasImage = true;
					}

					// 선정된 날짜의 셀 위치 기록
					if (selectedDay == day) {
						this.setSelX(weekday);
						this.setSelY(weekY);
						computeTileRect(this.getSelX(), this.getSelY(), selectedRect);
						computeTileRectF(this.getSelX(), this.getSelY(), selectedRectF, 2);
					}

					// Both sides use year.month.day with a zero-based month, as built in setToday,
					// so only the month that was current in setToday can match.
					if (todayKey.equals(year + "." + month + "." + day)) {
						// 오늘날 표시
						Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
						circlePaint.setColor(Color.rgb(103, 58, 183));
						circlePaint.setStyle(Style.FILL);
						circlePaint.setAlpha(50);
						// Translucent fill (alpha 50 of 255) with a radius of 0.38 of the smaller
						// tile side, centered on the vertical middle of the day number.
						canvas.drawCircle(this.getTileWidth() * weekday + this.getTileWidth() / 2, this.getTileHeight() * weekY + baselineOffset
								+ (textPaint.descent() + textPaint.ascent()) / 2, Math.min(getTileWidth(), getTileHeight()) * 0.38f, circlePaint);
					}

					if (weekday == 0) {
						textPaint.setColor(this.sundayColor);
						labelPaint.setColor(this.sundayColor);
					} else if (weekday == 6) {
						textPaint.setColor(this.saturdayColor);
						labelPaint.setColor(this.saturdayColor);
					} else {
						textPaint.setColor(this.weekdayColor);
						labelPaint.setColor(this.weekdayColor);
					}

					// 글자색 처리 부분
					if (hasImage) {
						textPaint.setColor(this.selectedTextColor);
						// 이미지가 처리되었을대의 처리
						canvas.drawText(Integer.toString(day), this.getTileWidth() * weekday + tileHalfWidth / 2, this.getTileHeight() * weekY + baselineOffset / 2,
								textPaint);
					} else {
						// 날짜 이미지가 없을때의 처리
						canvas.drawText(Integer.toString(day), this.getTileWidth() * weekday + tileHalfWidth, this.getTileHeight() * weekY + baselineOffset, textPaint);
					}

					// Recorded so that only the rest of this row is filled with next-month days.
					if (day == daysInMonth) {
						endDate = weekY;
					}
				}
			}
		}

		// Insetting by half the stroke width keeps the whole stroke inside the tile.
		Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedPaint.setColor(Color.LTGRAY);
		selectedPaint.setStyle(Style.STROKE);
		selectedPaint.setStrokeWidth(this.strokeWidth);
		Rect r = new Rect(selectedRect);
		//Compute the inner rectangle
		r.inset((int) (this.strokeWidth / 2), (int) (this.strokeWidth / 2));
		canvas.drawRect(r, selectedPaint);
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the Bundle written by onSaveInstanceState. setSelection clamps the saved cell
		// and re-derives selectedDay from the current firstWeekday.
		Bundle bundle = (Bundle) state;
		this.setSelection(bundle.getInt("SEL_X"), bundle.getInt("SEL_Y"));
		super.onRestoreInstanceState(bundle.getParcelable("VIEW_STATE"));
	}

	/** {@inheritDoc} */
	@Override
	protected Parcelable onSaveInstanceState() {
		// Wraps the superclass state so the selected cell can be stored next to it under its own
		// keys.
		Parcelable state = super.onSaveInstanceState();

		Bundle bundle = new Bundle();
		bundle.putInt("SEL_X", this.getSelX());
		bundle.putInt("SEL_Y", this.getSelY());
		bundle.putParcelable("VIEW_STATE", state);

		return bundle;
	}

	/** {@inheritDoc} */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Each tile is a seventh of each side, e.g. 720x1050 gives 102.86x150. The text sizes come
		// from fixed dp values and do not depend on the tile.
		this.viewWidth = w;
		this.viewHeight = h;

		setTileWidth(w / 7.0f);
		setTileHeight((float) (h) / 7f - 0f);

		computeTileRect(this.getSelX(), this.getSelY(), selectedRect);

		monthTextSize = DensityUtil.dipToPixel(20);
		weekLabelTextSize = DensityUtil.dipToPixel(16);
		dayTextSize = DensityUtil.dipToPixel(16);
		tileQuarterHeight = (getTileHeight()) * 0.25f;
		smallTextSize = DensityUtil.dipToPixel(16);
		strokeWidth = DensityUtil.dipToPixel(2);
		dimTextPaint.setTextSize(smallTextSize);

		// icon 이미지 위치 및 터치 영역 정의하기(날짜 텍스트 크기와 무관하게...)
		int iconY = 0;
		// The previous icon sits 0.6 tile widths from the left edge, and the next icon is mirrored
		// from the right edge; e.g. with a width of 720, x is 61. The button rects add 10 px on
		// each side.
		int x = (int) (getTileWidth() * 0.6f);
		prevMonthIcon.setBounds(x, iconY, x + prevMonthIcon.getIntrinsicWidth(), iconY + prevMonthIcon.getIntrinsicHeight());
		// 터치 영역을 10픽셀씩 확장하기
		prevButtonRect = new Rect(x - 10, iconY - 10, x + prevMonthIcon.getIntrinsicWidth() + 10, iconY + prevMonthIcon.getIntrinsicHeight() + 10);
		x = w - x - nextMonthIcon.getIntrinsicWidth();
		nextMonthIcon.setBounds(x, iconY, x + nextMonthIcon.getIntrinsicWidth(), iconY + nextMonthIcon.getIntrinsicHeight());
		nextButtonRect = new Rect(x - 10, iconY - 10, x + nextMonthIcon.getIntrinsicWidth() + 10, iconY + nextMonthIcon.getIntrinsicHeight() + 10);

		textPaint.setTextSize(monthTextSize);

		tileHalfWidth = getTileWidth() / 2;
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Uses the month text size. (ascent + descent) / 2 is negative, so this places the text's
		// vertical middle a third of the way down a tile, and the result is never less than 10.
		baselineOffset = ((getTileHeight()) / 3) - (fm.ascent + fm.descent) / 2;
		if (baselineOffset < 10) {
			baselineOffset = 10;
		}

		monthTextBounds = new Rect();
		monthTextTouchRect = new Rect();
		// A fixed ten-character sample sizes the label area, so its width does not change from
		// month to month. The rect is then centered horizontally with its top at baselineOffset.
		textPaint.getTextBounds("2010.11.11", 0, 10, monthTextBounds);
		x = (this.viewWidth - monthTextBounds.width()) / 2;
		int textTop = (int) baselineOffset;
		monthTextBounds.set(x, textTop, x + monthTextBounds.width(), textTop + Math.abs(monthTextBounds.height()));
		// The touch area spans one text height above the baseline down to the baseline, padded by
		// 20 px.
		int touchTop = textTop - Math.abs(monthTextBounds.height());
		monthTextTouchRect.set(x - 20, touchTop - 20, x + monthTextBounds.width() + 20, touchTop + Math.abs(monthTextBounds.height()) + 20);

		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * 선정된 곳으로 선택 영역 이동
	 * 
	 * @param x
	 * @param y
	 */
	public void setSelection(int x, int y) {
		// Clamps the cell, but only rows 1 to 6 can map to a day. The formula reduces to (selY -
		// 1) * 7 + selX + 2 - firstWeekday; e.g. firstWeekday 4 with cell (3, 1) gives day 1.
		// Cells outside the month still move selX and selY but leave selectedDay alone.
		this.setSelX(Math.min(Math.max(x, 0), 6));
		this.setSelY(Math.min(Math.max(y, 0), 6));
		if (y >= 1 && y <= 6) {
			int day = (this.getSelY() - 1) * 7 + (this.getSelX() + 1) - (7 - (8 - firstWeekday));
			if (day >= 1 && day <= daysInMonth) {
				selectedDay = day;
				computeTileRect(this.getSelX(), this.getSelY(), selectedRect);
				invalidate();
				// 일정보기
				try {
					// Any exception from the activity, such as a null adapter, is logged and
					// swallowed, so the selection change still stands.
					activity.adapter.showDay(selectedDay);
				} catch (Exception e) {
					LogUtil.printException(e);
				}
			}
		}
	}

	/**
	 * Reads year, month and day from cal and makes that day both today and the selection.
	 */
	public void setToday(Calendar cal, Context context) {
		// set "today"
		Calendar today = cal;
		this.year = today.get(Calendar.YEAR);
		this.month = today.get(Calendar.MONTH);

		// 선정 일자를 오늘날로 설정
		selectedDay = today.get(Calendar.DAY_OF_MONTH);
		this.today = selectedDay;

		// 오늘날.. 널값될 일없음
		todayKey = year + "." + month + "." + this.today;

		// Loads the weekday labels before the month data is built; updateMonthTimes then needs the
		// activity already set.
		dayLabels = context.getResources().getStringArray(R.array.days_label);
		// 달력 정보 만들기
		updateMonthInfo();
		// 월의 시작/끝 시간 업데이트
		updateMonthTimes();
	}

	/**
	 * @return Returns the selX.
	 */
	public int getSelX() {
		return selX;
	}

	/**
	 * @return Returns the selY.
	 */
	public int getSelY() {
		return selY;
	}

	/**
	 * @param selX The selX to set.
	 */
	public void setSelX(int selX) {
		this.selX = selX;
	}

	/**
	 * @param selY The selY to set.
	 */
	public void setSelY(int selY) {
		this.selY = selY;
	}

	/**
	 * @return Returns the tileHeight.
	 */
	public float getTileHeight() {
		return tileHeight;
	}

	/**
	 * @return Returns the tileWidth.
	 */
	public float getTileWidth() {
		return tileWidth;
	}

	/**
	 * Must be called before setToday, shiftMonth or applyCalendar, and before drawing, since all
	 * of them reach the activity.
	 */
	public void setActivity(ShowCalendarActivity activity) {
		this.activity = activity;
	}

	/**
	 * @param tileHeight The tileHeight to set.
	 */
	public void setTileHeight(float tileHeight) {
		this.tileHeight = tileHeight;
	}

	/**
	 * @param tileWidth The tileWidth to set.
	 */
	public void setTileWidth(float tileWidth) {
		this.tileWidth = tileWidth;
	}

	/** Drops the link to the screen when it is destroyed, with the month arrows' drawables. */
	public void release() {
		// onDraw and updateMonthTimes use these fields, so the view must not draw or change month
		// after release.
		activity = null;
		prevMonthIcon = null;
		nextMonthIcon = null;
	}
}
