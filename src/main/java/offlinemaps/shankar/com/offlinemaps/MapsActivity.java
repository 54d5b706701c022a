/*
 * Drives a floating-action-button menu: the main button toggles three sub-button rows that slide
 * up over a dimmed background. menuOpen records the state and is changed at the start of each
 * toggle, before its animations finish. Back and taps on the background both collapse the menu.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

public class MapsActivity extends AppCompatActivity {
    FloatingActionButton mainFab, subFab1, subFab2, subFab3;
    LinearLayout menuLayout1, menuLayout2, menuLayout3;
    View fabBackground;

    private Context context;

    /**
     * The collapse end-listener reads this flag, so reopening during a collapse keeps the rows
     * visible.
     */
    boolean menuOpen = false;

    /**
     * Rows are made visible before sliding so the motion shows. The offsets grow upward per row
     * (55, 100, 145), and rotationBy adds 180 degrees to the current angle.
     */
    private void expandFabMenu() {
        menuOpen = true;
        menuLayout1.setVisibility(View.VISIBLE);
        menuLayout2.setVisibility(View.VISIBLE);
        menuLayout3.setVisibility(View.VISIBLE);
        fabBackground.setVisibility(View.VISIBLE);
        mainFab.animate().rotationBy(180);
        menuLayout1.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
        menuLayout2.animate().translationY(-getResources().getDimension(R.dimen.standard_100));
        menuLayout3.animate().translationY(-getResources().getDimension(R.dimen.standard_145));
    }

    /**
     * The background hides at once, but the rows hide only when the third row's slide ends.
     */
    private void collapseFabMenu() {
        menuOpen = false;
        fabBackground.setVisibility(View.GONE);
        mainFab.animate().rotationBy(-180);
        menuLayout1.animate().translationY(0);
        menuLayout2.animate().translationY(0);
        // The listener stays on this view's reused animator, so it also fires after the expand
        // slide; the menuOpen check keeps the rows visible in that case.
        menuLayout3.animate().translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(!menuOpen) {
                    menuLayout1.setVisibility(View.GONE);
                    menuLayout2.setVisibility(View.GONE);
                    menuLayout3.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu instead of leaving the screen.
        if (menuOpen) {
            collapseFabMenu();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = getApplicationContext();

        menuLayout1 = (LinearLayout) findViewById(R.id.fabLayout1);
        menuLayout2 = (LinearLayout) findViewById(R.id.fabLayout2);
        menuLayout3 = (LinearLayout) findViewById(R.id.fabLayout3);

        mainFab = (FloatingActionButton) findViewById(R.id.fab);
        subFab1 = (FloatingActionButton) findViewById(R.id.fab1);
        subFab2 = (FloatingActionButton) findViewById(R.id.fab2);
        subFab3 = (FloatingActionButton) findViewById(R.id.fab3);

        fabBackground = findViewById(R.id.fabBGLayout);

        mainFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!menuOpen) {
                    expandFabMenu();
                } else {
                    collapseFabMenu();
                }
            }
        });

        fabBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseFabMenu();
            }
        });
    }
}
