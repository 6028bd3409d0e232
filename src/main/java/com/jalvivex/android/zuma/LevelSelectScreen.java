/*
 * Shows a grid of 60 level buttons split over two pages of 30, plus back, previous-page and
 * next-page buttons, laid out in a 360-unit-wide design space scaled to the screen width. The
 * constructor builds every button once: locked levels get the lock icon and no label, and only the
 * current page's buttons are visible. onItemClick turns the page ids into page changes through
 * updatePages. It turns an unlocked level id into GameScreen.levelNumber before switching to
 * screen 2. draw paints the random circle background in raw screen pixels and then installs the
 * scale matrix.
 */
package com.jalvivex.android.zuma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.jalvivex.android.base.BaseScreen;
import com.jalvivex.android.base.BitmapFont;
import com.jalvivex.android.base.Game;
import com.jalvivex.android.base.MenuButton;
import com.jalvivex.android.base.Prefs;
import com.jalvivex.android.base.Sound;
import com.jalvivex.android.base.Utils;

import org.brironor.wei.zuman.R;

public final class LevelSelectScreen extends BaseScreen {
    private Paint shadePaint;
    // x, y and radius of each background circle
    private int[] circles;
    private Bitmap levelIcon;
    private Bitmap lockIcon;
    // two pages of 30 levels each
    private int page;
    private int margin = (int) (Utils.density * 50.0f);
    private int unlockedLevels;

    public LevelSelectScreen(Game game) {
        super(game);
        scaled = true;

        viewWidth = 360;
        // One design unit is scaleX screen pixels, and viewHeight is the screen height in design
        // units, rounded up; e.g. a 1080x1920 screen gives scale 3 and viewHeight 640.
        scaleY = scaleX = (float) screenWidth / viewWidth;
        viewHeight = (int) Math.ceil(screenHeight / scaleX);

        matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);

        shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(0x66457a32);

        // Three ints per circle, 58 to 90 circles; positions are in screen pixels and may spill a
        // radius past each edge, since draw paints them before the scale matrix is set.
        circles = new int[Utils.randomRange(58, 90) * 3];
        for (int i = 0; i < circles.length; i += 3) {
            int r = Utils.randomRange(6, 64);
            circles[i + 0] = Utils.randomRange(-r, screenWidth + r);
            circles[i + 1] = Utils.randomRange(-r, screenHeight + r);
            circles[i + 2] = r;
        }

        addButton(new MenuButton(999, Utils.loadBitmap("ui/back2.png"), null, 0, viewHeight - 48, null));

        levelIcon = Utils.loadBitmap("ui/level.png");
        lockIcon = Utils.loadBitmap("ui/lock.png");
        BitmapFont font = new BitmapFont("font/8.fnt");

        // The saved level count never drops below 3 here, so the first three levels are playable;
        // past 30 the screen opens on the second page.
        unlockedLevels = Math.max(Prefs.getInt("lv", 1), 3);
        if (unlockedLevels > 30)
            page = 1;

        // Five rows share the height left after the margin and 160 units; stepY is a quarter of
        // it, so the last row sits four steps below margin + 30.
        int y = viewHeight - 160 - margin;
        int stepY = y / 4;
        int x;
        // Gap between six icons with 25 units at each side, e.g. a 40-unit icon gives (360 - 50 -
        // 240) / 5 = 14 and columns at 25, 79, ..., 295.
        int stepX = (viewWidth - 50 - levelIcon.getWidth() * 6) / 5;
        for (int i = 0; i < 60; i++) {
            int index = i % 30;
            int column = index % 6;
            int row = index / 6;
            x = 25 + column * (levelIcon.getWidth() + stepX);
            y = margin + 30 + row * stepY;
            // The button id equals the level number (i + 1); a locked button keeps its id, but
            // onItemClick ignores any id above unlockedLevels.
            MenuButton item = new MenuButton(i + 1,
                    i < unlockedLevels ? levelIcon : lockIcon,
                    i < unlockedLevels ? String.valueOf(i + 1) : null, x, y, font);
            addButton(item);
            // Page 0 shows loop indexes 0..29 and page 1 shows 30..59; updatePages applies the
            // same split to the 1-based ids.
            item.setVisible(i >= page * 30 && i < page * 30 + 30);
        }

        Bitmap b1 = Utils.loadBitmap("ui/b1.png");
        addButton(new MenuButton(900, b1, null, viewWidth / 2 - 12 - b1.getWidth(), viewHeight - 48, null));
        addButton(new MenuButton(901, Utils.loadBitmap("ui/b2.png"), null, viewWidth / 2 + 12, viewHeight - 48, null));

        if (Sound.enabled)
            Sound.playMusic(R.raw.s0);
    }

    @Override
    public void onCreate() {

    }

    // show only the level buttons of the current page
    private void updatePages() {
        for (int i = 0; i < buttons.size(); i++) {
            MenuButton item = buttons.get(i);
            int id = item.getId();
            // Only level buttons (ids 1..60) change, so the back and page buttons keep their
            // visibility.
            if (id > 0 && id <= 60) {
                item.setVisible(id > page * 30 && id <= page * 30 + 30);
            }
        }
    }

    @Override
    public void onItemClick(int id) {
        if (id == 999) {
            showScreen(1);
        } else if (id == 900) {
            if (page > 0) {
                page--;
                updatePages();
            }
        } else if (id == 901) {
            // page only moves between 0 and 1: 901 advances just from page 0, and 900 goes back
            // just from page 1.
            if (page <= 0) {
                page++;
                updatePages();
            }
        } else if (id <= unlockedLevels) {
            GameScreen.levelNumber = id;
            showScreen(2);
        }
    }

    @Override
    public void onBack() {
        showScreen(1);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(0xff2a5d24);

        for (int i = 0; i < circles.length; i += 3)
            canvas.drawCircle(circles[i], circles[i + 1], circles[i + 2], shadePaint);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Transparent at the centre, reaching opaque green half the screen height out, laid over
        // the circles.
        p.setShader(new RadialGradient(screenWidth / 2, screenHeight / 2, screenHeight / 2, 0x0023f303, 0xff23f303, Shader.TileMode.MIRROR));
        canvas.drawRect(0, 0, screenWidth, screenHeight, p);
        // Set last, so anything drawn on this canvas afterwards uses design units.
        canvas.setMatrix(matrix);
        canvas.setDrawFilter(Utils.drawFilter);
    }

    @Override
    public void onPause() {
        Sound.pauseMusic();
    }

    @Override
    public void onTouchDown(int x, int y) {
        dispatchTouch(x, y, false);
    }

    @Override
    public void onTouchMove(int x, int y) {
        dispatchTouch(x, y, false);
    }

    @Override
    public void onTouchUp(int x, int y) {
        // Only the release passes true to dispatchTouch; down and move pass false.
        dispatchTouch(x, y, true);
    }

}
