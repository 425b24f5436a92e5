/*
 * Runs a one-pick reward board: a grid of face-down buttons, each hiding a points value. Tapping
 * one adds its value to the WordBook score, records the mission as done in shared preferences and
 * then turns every other cell face up. onCreate reads the mission title, start value, step and two
 * special values from the launching intent. For the everyday mission it first launches
 * test_activity, and onResume builds the board only if that test comes back with hits. Cell ids
 * encode column and row so the click listener can find each value in the grid that buildBoard and
 * shuffleBoard fill.
 */
package com.belmeza;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.speech.AppUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.data.WordBook;
import app.data.WordSelector;

public class mission_activity extends Activity {

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    int orientation = newConfig.orientation;
    // Only portrait and landscape re-run adjustLayout; any other orientation value leaves the
    // layout as it is.
    if ( (Configuration.ORIENTATION_LANDSCAPE == orientation) || (Configuration.ORIENTATION_PORTRAIT == orientation) ) {
      adjustLayout(orientation);
    }
  }

  private AdView adView = null;           //AdMob
  /**
   * The board is columnCount wide and rowCount tall, 28 cells by default; if the product were odd,
   * the last cell of the last row would be left out of both the board and the shuffle.
   */
  private int rowCount = 7;  //number of rows
  private int columnCount = 4;  //number of columns
  /**
   * Indexed grid[column][row]; filled by shuffleBoard and read when a cell is picked or revealed.
   */
  private int[][] grid;          //game logic
  private TableLayout tableLayout;       //android widget
  private CellClickListener cellListener;
  /**
   * Replaced by the font_size preference in onStart, which runs after onCreate, so cells built
   * from onCreate get this default while later revealed text gets the loaded size.
   */
  private float textSize = 3.0f;
  private String title = null;
  /**
   * startValue, step and the two specials come from intent extras in onCreate, with defaults 5, 1,
   * 50 and 60.
   */
  private int startValue = 0;
  private int step = 0;
  private int special1 = 0;
  private int special2 = 0;

  /**
   * testLaunched is set when onCreate starts the everyday test; resumed turns true after the first
   * onResume, so only a later resume, the return from that test, acts on its result.
   */
  private boolean testLaunched = false;
  private boolean resumed = false;

  private void onBackClicked(View v) {
    finish();
  }

  /**
   * Set on the first tap and never cleared in this class, so a board accepts one pick and later
   * taps return early.
   */
  private boolean cellBusy = false;

  class CellClickListener implements View.OnClickListener {

    /**
     * Shows every cell other than the picked one with its value at the normal size, and removes
     * every listener so nothing more can be tapped. i walks table rows and j the cells in a row,
     * so rx holds the row and ry the column, matching grid[column][row].
     */
    private void revealBoard(final Button button) {
      int rx = 0;
      int ry = 0;

      for (int i = 0; i < rowCount; i++) {
        ry = 0;
        TableRow row = (TableRow) tableLayout.getChildAt(i);
        for (int j = 0; j < columnCount; j++) {
          Button tileBtn = (Button) row.getChildAt(j);
          if (tileBtn == null) {
          } else if (tileBtn == button) {
          } else {
            tileBtn.setBackgroundResource(R.drawable.widget_bg);
            tileBtn.setText(String.valueOf(grid[ry][rx]));
            tileBtn.setTextSize(textSize);
          }
          tileBtn.setOnClickListener(null);
          ry++;
        }
        rx++;
      }

    }

    /**
     * rx is the column and ry the row decoded from the button id. The picked value is shown larger
     * and dark red, added to the WordBook score and shown in tvScore, then the mission is marked
     * done according to its title.
     */
    private void selectCell(final Button button, int rx, int ry) {

      button.setBackgroundResource(R.drawable.widget_bg);
      button.setText(String.valueOf(grid[rx][ry]));
      button.setTextSize(textSize+2.0f);
      button.setTextColor(Color.rgb(127, 13, 13));

      WordBook.getInstance().addPoints(grid[rx][ry]);
      TextView tvScore = (TextView) findViewById(R.id.tvScore);
      tvScore.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
      SharedPreferences prefs = AppUtil.getPrefs(getApplicationContext());
      if(prefs != null){
        // Everyday mission: store the time of the pick under mission_everyday.
        if(title.equals(getString(R.string.mission_geteveryday))){
          SharedPreferences.Editor editor = prefs.edit();
          editor.putLong("mission_everyday", System.currentTimeMillis());
          editor.commit();
        }
        else if(title.startsWith(getString(R.string.mission_festival1))){
          Date date = new Date(System.currentTimeMillis());
          String sDate = new SimpleDateFormat("yyyy_M_d", Locale.US).format(date);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean("mission_festival_"+sDate, true);
          editor.commit();
        }
        else {
          // Any other title counts as a learning mission and is taken out of the
          // mission_finish_learn set. The set is copied first because the one SharedPreferences
          // returns must not be changed in place. An empty result removes the key instead of
          // storing an empty set, and nothing is written if the title was not in the set.
          Set<String> missionSet = new HashSet<String>(prefs.getStringSet("mission_finish_learn", new HashSet<String>()));
          if(missionSet.remove(title)){
            SharedPreferences.Editor editor = prefs.edit();
            if (missionSet.size() != 0) {
              editor.putStringSet("mission_finish_learn", missionSet);
            } else {
              editor.remove("mission_finish_learn");
            }
            editor.commit();
          }
        }
      }

      // The 300 ms delay lets the picked value show alone before the rest of the board turns face
      // up.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        public void run() {
          revealBoard(button);
        }
      }, 300);
    }

    @Override
    public void onClick(View v) {
      if(cellBusy) return;
      cellBusy = true;

      // Ids are column*100+row, so 305 decodes to column 3, row 5; this holds only while rowCount
      // stays below 100.
      int id = v.getId();
      int rx = id/100;
      int ry = id%100;
      selectCell((Button)v, rx, ry);
    }
  }
  /**
   * Create the cell button for the given column and row.
   *
   * @return A button Reference.
   */
  private View createCell(int x, int y) {
    Button b = new Button(tableLayout.getContext());
    // Cells start with the face-down background and no text; selectCell and revealBoard switch
    // them to widget_bg.
    b.setBackgroundResource(R.drawable.widgetbk_bg);
    b.setId(x * 100 + y);//Will help us to find each button and its properties.
    b.setOnClickListener(cellListener);
    b.setTextSize(textSize);
    // Clearing the transformation method stops the Button from upper-casing its text.
    b.setTransformationMethod(null);
    AppUtil.applyTypefaceToViews(this, false, b);
    return b;
  }

  /**
   * Create a row (a line of Buttons).
   *
   * @return A row instance.
   */
  private TableRow createRow(int y) {
    TableRow tableRow = new TableRow(tableLayout.getContext());
    tableRow.setHorizontalGravity(Gravity.CENTER);
    TableRow.LayoutParams param = new TableRow.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
    for (int x = 0; x < columnCount; x++) {
      // When the cell count is odd, the last slot of the last row gets no button, leaving an even
      // number on the board.
      if ((y + 1 == rowCount) && (x + 1 == columnCount) && ((rowCount * columnCount) % 2 == 1)) {
        continue;
      } else {
        tableRow.addView(createCell(x, y), param);
      }
    }
    return tableRow;
  }

  /**
   * Create the board and shuffle its values.
   */
  private void buildBoard() {
    cellListener = new CellClickListener();
    tableLayout = (TableLayout) findViewById(R.id.MyTableLayout);
    // Sized [columnCount][rowCount] to match the grid[x][y] indexing used everywhere else.
    grid = new int[columnCount][rowCount];
    // Drops any rows already in the layout before adding new ones.
    tableLayout.removeAllViews();
    android.widget.TableLayout.LayoutParams param = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        1);
    for (int y = 0; y < rowCount; y++) {
      tableLayout.addView(createRow(y), param);
    }
    shuffleBoard();
  }

  /**
   * Fill the grid with increasing values, put the two special values
   * in the first cells and swap every cell with a random one.
   */
  private void shuffleBoard() {
    try {
      Random r = new Random();
      // Values rise by step in column-major order: with the defaults on 4 by 7, column 0 holds 5
      // to 11, column 1 holds 12 to 18, and so on up to 32 in the last cell.
      int value = startValue;
      for (int x = 0; x < columnCount; x++) {
        for (int y = 0; y < rowCount; y++) {
          grid[x][y] = value;
          value = value+step;
        }
      }

      // The first two cells are then overwritten, so with the defaults the board holds 50, 60 and
      // 7 to 32.
      grid[0][0] = special1;
      grid[0][1] = special2;

      int randI;
      int randJ;
      int temp;

      // Each cell swaps with a randomly chosen cell. When the count is odd, swaps that touch the
      // last cell are skipped, so the value for the missing button never moves onto the board.
      for (int x = 0; x < columnCount; x++) {
        for (int y = 0; y < rowCount; y++) {
          randI = r.nextInt(columnCount);
          randJ = r.nextInt(rowCount);
          if (!((x == randI) && (y == randJ))) {
            if ((x + 1 == columnCount) && (y + 1 == rowCount) && ((rowCount * columnCount) % 2 == 1)) {
              continue;
            }
            if ((randI + 1 == columnCount) && (randJ + 1 == rowCount) && ((rowCount * columnCount) % 2 == 1)) {
              continue;
            }
            temp = grid[x][y];
            grid[x][y] = grid[randI][randJ];
            grid[randI][randJ] = temp;
          }
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Portrait stacks the title bar controls vertically and shows horizontal_hide; landscape lays
   * them out in a row and hides it. The banner is then rebuilt from scratch if the network is up.
   */
  private void adjustLayout(int orientation){
    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    if(Configuration.ORIENTATION_PORTRAIT == orientation ) {
      LinearLayout layout = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
      layout.setOrientation(LinearLayout.VERTICAL);
      View horizontal_hide = findViewById(R.id.horizontal_hide);
      horizontal_hide.setVisibility(View.VISIBLE);
    }
    else  if(Configuration.ORIENTATION_LANDSCAPE == orientation ) {
      LinearLayout layout = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
      layout.setOrientation(LinearLayout.HORIZONTAL);
      View horizontal_hide = findViewById(R.id.horizontal_hide);
      horizontal_hide.setVisibility(View.GONE);
    }
    // admob ----------------
    try{
      // Without a network the ad section is left as it is, including any AdView already in place.
      if(AppUtil.isNetworkConnected(this)) {
        // adjust AdView
        LinearLayout layoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
        // The old AdView is detached and destroyed before a new one is made, so repeated calls
        // from onStart and rotation do not stack banners.
        if(adView != null) {
          if (layoutAdmob != null)
            layoutAdmob.removeView(adView);
          adView.removeAllViews();
          adView.destroy();
          adView = null;
        }
        // In primary mode the ad area is hidden and adView stays null, so no request is sent and
        // the lifecycle methods skip it.
        if (AppUtil.isPrimaryModeOn(this))
          layoutAdmob.setVisibility(View.GONE);
        else
          adView = new AdView(this);

        if(adView != null && layoutAdmob != null) {
          adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
          adView.setAdSize(AdSize.BANNER);
          layoutAdmob.addView(adView);
          adView.loadAd(new AdRequest.Builder().build());
        }
      }
    } catch (Exception ignored) { }
    //---------------- admob

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to come before setContentView, or the window rejects it.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.memory_test);
    if(!AppUtil.isPrimaryModeOn(this))
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);

    WordBook.getInstance().init(this, null);

    title = getIntent().getStringExtra("title");
    startValue = getIntent().getIntExtra("startval", 5);
    step = getIntent().getIntExtra("step", 1);
    special1 = getIntent().getIntExtra("special1", 50);
    special2 = getIntent().getIntExtra("special2", 60);

    ImageView ivBack = (ImageView) findViewById(R.id.ivBack2Main);
    ivBack.setOnClickListener((View view) -> {     onBackClicked(view);   });
    TextView ttView = (TextView) findViewById(R.id.tvTestTitle);
    ttView.setText(title);

    // The shared memory_test layout carries quiz widgets that this screen does not use, and each
    // is hidden; the last two are looked up with null checks, so the layout may omit them.
    View sub_hint = findViewById(R.id.ivHint);
    sub_hint.setVisibility(View.GONE);

    sub_hint = findViewById(R.id.tvQuizCount);
    sub_hint.setVisibility(View.GONE);
    sub_hint = findViewById(R.id.tvCorrect);
    sub_hint.setVisibility(View.GONE);
    sub_hint = findViewById(R.id.tvAcross);
    sub_hint.setVisibility(View.GONE);

    sub_hint = findViewById(R.id.ivQuizCount);
    sub_hint.setVisibility(View.GONE);
    sub_hint = findViewById(R.id.ivCorrect);
    sub_hint.setVisibility(View.GONE);
    sub_hint = findViewById(R.id.ivAcross);
    sub_hint.setVisibility(View.GONE);

    sub_hint = findViewById(R.id.ivChronometer);
    sub_hint.setVisibility(View.GONE);
    sub_hint = findViewById(R.id.crChronometer);
    sub_hint.setVisibility(View.GONE);
    sub_hint = findViewById(R.id.ivCrow);
    sub_hint.setVisibility(View.GONE);

    if((sub_hint = findViewById(R.id.ttb_second_frame)) != null) sub_hint.setVisibility(View.GONE);
    if((sub_hint = findViewById(R.id.ivMenu)) != null) sub_hint.setVisibility(View.GONE);

    resumed = false;
    testLaunched = false;
    // For the everyday mission a test comes first. The selector is reset, filtered to minus-score
    // words and a session is started. test_activity is launched only if both the filter and the
    // session are non-empty, with a time limit of test_timelimit plus one second in milliseconds,
    // so 200 gives 201000.
    if(title.equals(getString(R.string.mission_geteveryday))){
      WordSelector.getInstance().resetBitMask();
      WordSelector.getInstance().clearSession();
      WordSelector.getInstance().selectByMode(WordSelector.SelectionMode.eMinusScoreWord);
      if(!WordSelector.getInstance().isFilteredEmpty()) {
        WordSelector.getInstance().startSession(0, System.currentTimeMillis());
        if(!WordSelector.getInstance().isSessionEmpty()) {
          SharedPreferences prefs = AppUtil.getPrefs(this);
          if(prefs != null){
            int timeLimit = prefs.getInt("test_timelimit", 200);
            WordSelector.getInstance().setLastTime((timeLimit+1)*1000);
          }
          Intent intent = new Intent(this, test_activity.class);
          intent.putExtra("mission_one_test", true);
          AppUtil.testCount = 1;
          startActivity(intent);

          testLaunched = true;
        }
      }
    }

    // When no test was started the board is built at once; otherwise onResume builds it after the
    // test returns.
    if(!testLaunched) buildBoard();

  }

  @Override
  public void onDestroy() {
    // Saves the points that selectCell added before the activity goes away.
    WordBook.getInstance().saveScores();

    if (adView != null) {
      LinearLayout layoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
      if (layoutAdmob != null)
        layoutAdmob.removeView(adView);
      adView.removeAllViews();
      adView.destroy();
      adView = null;
    }
    super.onDestroy();
  }

  @Override
  public void onPause() {
    if (adView != null) adView.pause();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    if (adView != null) adView.resume();

    // On return from the test, any hits earn the board. With no hits, the time is recorded under
    // mission_everyday and the screen closes without a pick.
    if(testLaunched && resumed){
      if (WordSelector.getInstance().hitCount > 0) {
        buildBoard();
      } else {
        if(title.equals(getString(R.string.mission_geteveryday))){
          SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
          editor.putLong("mission_everyday", System.currentTimeMillis());
          editor.commit();
        }
        finish();
      }
    }
    // Set after the check, so the first onResume, straight after onCreate, never acts.
    resumed = true;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Runs on every start, so layout and ad follow the current orientation each time the screen
    // becomes visible.
    adjustLayout(getResources().getConfiguration().orientation);

    SharedPreferences prefs = AppUtil.getPrefs(this);
    if(prefs != null){
      textSize = prefs.getInt("font_size", AppUtil.defaultFontSize);
      // user_priority defaults to true and is passed on as the word selector's useUsiKey.
      WordSelector.getInstance().useUsiKey = prefs.getBoolean("user_priority", true);
    }
    TextView tvScore = (TextView) findViewById(R.id.tvScore);
    // Shows the current total each time the screen starts.
    tvScore.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
    AppUtil.applyTypefaceToViews(this, false, tvScore);

  }
}
