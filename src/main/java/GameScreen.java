/*
 * Runs a tile-map action game on a full-screen canvas. A thread in run() calls updateGame and then
 * repaints about every 40 ms, and both updateGame and paint branch on the shared gameState value.
 * keyPressed and keyReleased write key edges into static keyState and keyPending arrays. Each
 * state reads those edges during its frame, and updateKeyState ages them at the end of the frame.
 * Resources load one step per frame through advanceLoadStage, and the level map is drawn into a
 * wrap-around off-screen buffer that only redraws newly exposed tile rows and columns. Cleared
 * levels, scores and ability bytes persist in one RecordStore record.
 */
import com.me4android.me4android.Me4Android;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static and is read or written by the loop thread, the canvas callbacks and
 * MapScene alike. The shown code has no locking, so correctness depends on each frame's update
 * finishing before the next paint reads the fields.
 */
public class GameScreen extends FullCanvas implements Runnable {

    /**
     * Record ID used by getRecord and setRecord. The record store numbers its first added record
     * 1, so this names the single save record that saveProgress creates.
     */
    static final int CUR_PLAYER = 1;
    /**
     * Sizes every per-level array. Level indices run 0 to 5, and several checks test index 5
     * directly as the final level.
     */
    static final int MAX_LEVEL = 6;
    /**
     * Length of the save record. loadProgress only accepts a record of exactly this many bytes.
     */
    static final int SAVE_SIZE = 50;
    /**
     * The screen height of 320 is written as a literal throughout instead of a constant.
     */
    static final int SCREEN_WIDTH = 240;

    /**
     * The main loop in run() continues while this is nonzero. The quit confirmation sets it to 0,
     * and run() then stops music and ends the midlet.
     */
    public static byte running = 1;
    /**
     * Indexes 0 to 3 are up, down, left and right, 4 is attack during play, 5 is the left soft key
     * or confirm, and 6 is the right soft key. Values are 0 idle, 1 pressed this frame, 2 held, 3
     * double tap and -1 released this frame. Slots 5 to 7 are cleared every frame.
     */
    public static byte[] keyState = new byte[8];
    /**
     * Holds a press or release that arrived before the previous edge on the same key had been seen
     * by a frame. updateKeyState applies it on the next frame, so a fast tap is never lost.
     */
    public static byte[] keyPending = new byte[8];
    /**
     * Index of the last pressed key, or -1 after resetKeys. Story and prompt states treat any
     * value other than -1 as "a key was pressed".
     */
    public static byte keyHeld = -1;
    /**
     * Counts updates since the last accepted key press or reset. It times the double-tap window
     * and the level intro in state 4.
     */
    public static byte frameTick;
    /**
     * While true, both key handlers ignore input. updateGame clears it at the start of each frame,
     * so it stays set only while the active state keeps setting it again.
     */
    public static boolean inputLocked = false;
    /**
     * Set by markKeyTime. keyPressed then drops presses for 300 ms measured from keyTime.
     */
    public static boolean keyDebounce = false;
    public static long keyTime = 0L;
    public MainMidlet midlet;
    public Player bgmPlayer;
    /**
     * paint draws nothing while this is false.
     */
    public boolean initialized;
    /**
     * Step counter for advanceLoadStage. It is 0 when no load is running.
     */
    public static int loadStage;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    /**
     * Off-screen tile buffer. drawTiles writes it with wrap-around and drawMap copies the visible
     * part to the screen.
     */
    public static Image bufferImage;
    public static Image itemImage;
    /**
     * Slot 2 is loaded from /bg.png, slot 3 from /kuang.png, slot 4 from /ui.png (the menu sheet)
     * and slot 5 from /di.png (the story backdrop).
     */
    public static Image[] uiImages = new Image[6];
    public static Image drImage;
    public static Image monternetImage;
    public static Image bboxImage;
    /**
     * Slide offset of the selected main-menu item. It grows from 0 to 140 and is reset to 0 when
     * the selection changes.
     */
    public int menuScroll = 0;
    /**
     * Starts at 5 and increases once per splash frame. Values up to 20 show the first splash
     * image, 21 to 39 show the second, and 40 ends the splash.
     */
    public static int splashFrame = 5;
    public static DirectGraphics screenDirect;
    public static DirectGraphics bufferDirect;
    public static Image clxImage;
    /**
     * Indices match the mainMenuIndex cases in updateGame: 0 resumes at the first uncleared level,
     * 1 starts over, 2 opens help, 3 opens the info text and 4 asks to quit.
     */
    public final String[] mainItems = {"继续冒险", "开始冒险", "帮助", "关于", "退出"};
    /**
     * Indices match menuSel in state 3: 0 resumes, 1 returns to the main menu, 2 opens help and 3
     * asks to quit.
     */
    public final String[] pauseItems = {"返回冒险", "主菜单", "帮助", "退出"};
    /**
     * drawMenu appends an on or off suffix to item 0 according to hintSetting.
     */
    public final String[] optionItems = {"提示：", "按键控制", "返回"};
    public final String blankText = "";
    /**
     * Created at load step 1. It is updated on each play frame and drawn over the map.
     */
    public static MapScene levelData;
    public static Image[] mapImages = new Image[3];
    /**
     * Two bytes per cell in row-major order. The attribute byte holds the high tile bit in bit 0,
     * the tile type in bits 1 to 5, a horizontal flip in bit 6 and a vertical flip in bit 7, and
     * 0xFF marks an empty cell. The second byte holds the low 8 bits of the tile index.
     */
    public static byte[][] levelTiles = new byte[MAX_LEVEL][];
    /**
     * Map size of each level, counted in cells, read from the level headers in loadTileSets.
     */
    public static int[] levelWidth = new int[MAX_LEVEL];
    public static int[] levelHeight = new int[MAX_LEVEL];
    public final String versionPrefix = "版本 ";
    public final String infoLabel = "信息与支持：";
    public final String placeholderText = "";
    public static int tileSetId;
    /**
     * Overwritten by every level header in loadTileSets, so the last level's tile size is the one
     * every level uses afterwards.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /**
     * Set at load step 5 and kept from then on. drawTiles and drawMap wrap every coordinate modulo
     * these values.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    public static int currentLevel;
    /**
     * Selects the mapImages entry for the current level. State 4 sets it.
     */
    public static int tileImageIndex;
    /**
     * Number of tiles across the chosen tile sheet. Used to turn a tile number into a source row
     * and column.
     */
    public int tilesPerRow;
    /**
     * Cell range currently present in the buffer. drawMap compares it with the new range so it
     * only draws the columns or rows that changed.
     */
    public int viewLeftCol;
    public int viewTopRow;
    public int viewRightCol;
    public int viewBottomRow;
    public static short lineHeight;
    public static Font font;
    /**
     * Each case in updateGame and paint handles one value. States 16/17 and 18/19 are pairs that
     * differ only in whether they return to the main menu or the pause menu.
     */
    public static int gameState;
    /**
     * Selected main-menu item, 0 to 4. Item 0 is skipped while it is hidden.
     */
    public static int mainMenuIndex;
    public static String infoText;
    public final String introText = "游戏中你将扮演一代盗^帅楚留香,你的任务就^是找到并且救出被抓住^的红颜知己,在游戏的^过程中,要小心危险的^陷阱并且用你的智慧和^技巧穿越迷宫.^移动:导航键和2,4,6,8键^跳:2键和上键^攻击:5键和中间键^菜单:左功能键";
    public final String[] stageTexts = {
        "\u695a\u7559\u9999\u559c\u6b22\u5973\u4eba\u3002\u5973\u4eba^\u90fd\u559c\u6b22\u695a\u7559\u9999\u3002\u6240\u4ee5\u6709^\u695a\u7559\u9999\u7684\u5730\u65b9\uff0c\u5c31\u4e0d\u4f1a^\u6ca1\u6709\u5973\u4eba\u3002\u4f46\u662f\u5982\u679c\u4e00^\u4e2a\u4eba\u7a81\u7136\u8ba4\u8bc6\u592a\u591a\u7684\u5973^\u4eba\u4e5f\u662f\u4e2a\u9ebb\u70e6\u7684\u4e8b\u60c5\u3002^\u695a\u7559\u9999\u4ea4\u4e0a\u4e86\u6843\u82b1\u8fd0\uff0c^\u8981\u547d\u7684\u6843\u82b1\u8fd0\uff0c\u56e0\u4e3a\u8fd9^\u4e9b\u5973\u4eba\u90fd\u8981\u6740\u4ed6\uff0c\u4f46\u662f^\u4ed6\u597d\u50cf\u5374\u4ec0\u4e48\u90fd\u4e0d\u77e5\u9053\u3002^\u591c\uff0c\u695a\u7559\u9999\u53bb\u8d74\u7ea6\uff0c\u7f8e^\u5973\u7684\u7ea6\u2026\u2026",
        "\u695a\u7559\u9999\u6765\u5230\u7ea6\u597d\u7684\u5730\u70b9\uff0c^\u5374\u4e0d\u89c1\u827e\u83c1\u7684\u4eba\u5f71\uff0c\u5374^\u770b\u5230\u4e86\u53e4\u7075\u7cbe\u602a\u7684\u5f20\u6d01^\u6d01\u3002\u5f20\u6d01\u6d01\u6307\u70b9\u695a\u7559\u9999^\u5230\u524d\u9762\u7684\u5ead\u9662\u53bb\u627e\u827e\u83c1\uff0c^\u5e76\u4e14\u8b66\u544a\u695a\u7559\u9999\uff0c\u827e\u83c1^\u8981\u6740\u4ed6\uff0c\u4f46\u662f\u695a\u7559\u9999\u50cf^\u662f\u6ca1\u542c\u5230\u4e00\u6837\uff0c\u8eab\u5f62\u7a81^\u8d77\uff0c\u6d88\u5931\u5728\u5f20\u6d01\u6d01\u6240\u6307^\u7684\u65b9\u5411\u3002",
        "\u695a\u7559\u9999\u89c1\u5230\u827e\u83c1\u7684\u65f6\u5019\uff0c^\u521a\u597d\u5979\u6b63\u5728\u88ab\u4eba\u63b3\u8d70\uff0c^\u662f\u7684\uff0c\u6b63\u5728\u2026\u2026\u695a\u7559\u9999\u60f3^\u6551\uff0c\u4f46\u662f\u5bf9\u65b9\u8eab\u624b\u662f\u5728^\u592a\u5feb\u3002\u8ffd\u51fa\u53bb\u53c8\u770b\u5230\u4e86^\u4e00\u4e2a\u5973\u4eba\uff0c\u5f20\u6d01\u6d01\u3002\u5f20^\u6d01\u6d01\u53c8\u6307\u70b9\u4e86\u695a\u7559\u9999\u827e^\u83c1\u7684\u53bb\u5904\uff0c\u662f\u5728\u4e00\u4e2a\u5c71^\u6d1e\u4e2d\u3002\u4f46\u662f\u4e3a\u4ec0\u4e48\u8fd9\u4e2a^\u5973\u4eba\u4f1a\u77e5\u9053\u8fd9\u4e48\u591a\u4e8b\u60c5\uff1f^\u695a\u7559\u9999\u6ca1\u6709\u60f3\uff0c\u56e0\u4e3a\u4e5f^\u6ca1\u6709\u65f6\u95f4\u53bb\u60f3\u3002\u827e\u83c1\u6b63^\u5728\u7b49\u7740\u4ed6\u53bb\u6551\u3002",
        "\u5728\u5c71\u6d1e\u7684\u6df1\u5904\uff0c\u695a\u7559\u9999^\u53d1\u73b0\u4e86\u4e00\u4e2a\u9690\u79d8\u7684\u5165\u53e3\uff0c^\u91cc\u9762\u6df1\u4e0d\u89c1\u5e95\uff0c\u6f06\u9ed1\u4e00^\u7247\u3002\u695a\u7559\u9999\u6ca1\u6709\u72b9\u8c6b\uff0c^\u56e0\u4e3a\u827e\u83c1\u9700\u8981\u4ed6\u53bb\u6551\u3002^\u6216\u8bb8\u8fd9\u4e00\u5207\u662f\u4e2a\u9677\u9631\uff0c^\u4f46\u662f\u695a\u7559\u9999\u6ca1\u6709\u8003\u8651\u8fc7\uff0c^\u56e0\u4e3a\u4ed6\u53ea\u505a\u4ed6\u89c9\u5f97\u5e94\u8be5^\u505a\u7684\u4e8b\uff0c\u6ca1\u6709\u4eba\u53ef\u4ee5\u903c^\u4ed6\u505a\u4efb\u4f55\u4e8b\uff0c\u5c31\u50cf\u4e5f\u6ca1^\u6709\u4eba\u80fd\u591f\u529d\u4ed6\u4e0d\u8981\u505a\u4efb^\u4f55\u4e8b\u4e00\u6837\u3002",
        "\u95ef\u8fc7\u91cd\u91cd\u673a\u5173\uff0c\u695a\u7559\u9999^\u6765\u5230\u4e86\u5c71\u6d1e\u7684\u51fa\u53e3\uff0c\u5230^\u4e86\u51fa\u53e3\u4ed6\u624d\u53d1\u73b0\uff0c\u786e\u5b9e^\u5728\u90a3\u91cc\u6709\u4e2a\u5973\u4eba\uff0c\u4f46\u662f^\u4e0d\u662f\u827e\u83c1\uff0c\u800c\u662f\u5f20\u6d01\u6d01\u3002^\u5f20\u6d01\u6d01\u8bf4\u4ed6\u6765\u665a\u4e86\uff0c\u827e^\u83c1\u88ab\u8f6c\u79fb\u53bb\u4e86\u5929\u4e4b\u9601\uff0c^\u4e00\u4e2a\u6b66\u6797\u4e2d\u4eba\u8c08\u4e4b\u8272\u53d8^\u7684\u7981\u5730\u3002\u6ca1\u7b49\u5f20\u6d01\u6d01\u8bf4^\u5b8c\uff0c\u695a\u7559\u9999\u5df2\u7ecf\u6d88\u5931\u4e86",
        "\u8fdb\u5165\u5929\u4e4b\u9601\u4e4b\u540e\u695a\u7559\u9999^\u6765\u5230\u4e86\u4e00\u5904\u5bc6\u5ba4\uff0c\u5bc6\u5ba4^\u4e2d\u8d6b\u7136\u7ad9\u7740\u4e00\u4e2a\u5973\u4eba\uff0c^\u8fd9\u4e2a\u4eba\u6b63\u662f\u5f20\u6d01\u6d01\u3002\u8fd9^\u4e2a\u8ff7\u4e00\u6837\u7684\u5973\u4eba\u7ec8\u4e8e\u8bf4^\u51fa\u4e86\u4e8b\u60c5\u7684\u771f\u76f8\u3002\u539f\u6765^\u5929\u4e4b\u9601\u4e3b\u4eba\u6709\u4e2a\u513f\u5b50\uff0c^\u5c31\u662f\u80e1\u94c1\u82b1\uff0c\u80e1\u94c1\u82b1\u548c^\u695a\u7559\u9999\u76f8\u5904\u6570\u5e74\u540e\u7adf\u7136^\u7231\u4e0a\u4e86\u695a\u7559\u9999\uff0c\u5929\u4e4b\u9601^\u4e3b\u4eba\u4e3a\u4e86\u8ba9\u80e1\u94c1\u82b1\u79bb\u5f00^\u695a\u7559\u9999\uff0c\u547d\u5979\u548c\u827e\u83c1\u90fd^\u662f\u5949\u5929\u4e4b\u9601\u4e3b\u4eba\u4e4b\u547d\u5f15^\u8bf1\u695a\u7559\u9999\u8fdb\u5165\u5929\u4e4b\u9601\uff0c^\u597d\u5c06\u5176\u6740\u6b7b\u3002\u4f46\u662f\u827e\u83c1^\u548c\u5979\u81ea\u5df1\u90fd\u5df2\u7ecf\u7231\u4e0a\u4e86^\u695a\u7559\u9999\uff0c\u4e3a\u4e86\u4e0d\u60f3\u4ed6\u6d89^\u9669\uff0c\u624d\u5192\u9669\u544a\u8bc9\u4e86\u4ed6\u4e8b^\u5b9e\u7684\u771f\u76f8\u3002\u8bf4\u5b8c\u8fd9\u4e9b\uff0c^\u5f20\u6d01\u6d01\u4ee5\u6700\u5feb\u7684\u901f\u5ea6\u6d88^\u5931\u5728\u695a\u7559\u9999\u9762\u524d\u2026\u2026\u2026"
    };
    public final String endingText = "\u5929\u4e4b\u9601\u6700\u540e\uff0c\u4ed6\u770b\u5230\u4e86^\u827e\u83c1\u3001\u5f20\u6d01\u6d01\u8fd8\u6709\u80e1\u94c1^\u82b1\uff0c\u4f46\u662f\u4ed6\u4eec\u90fd\u662f\u88ab\u7ed1^\u7740\u7684\u3002\u4e00\u4e2a\u9ed1\u8863\u8001\u59aa\uff0d^\u5929\u4e4b\u9601\u4e3b\u4eba\uff0c\u4ee5\u4e24\u4e2a\u5973^\u4eba\u7684\u59d3\u540d\u5371\u9669\u695a\u7559\u9999\u79bb^\u5f00\u80e1\u94c1\u82b1\uff0c\u5426\u5219\uff0c\u4eca\u5929^\u4ed6\u4eec\u5728\u573a\u7684\uff15\u4e2a\u4eba\u8981\u540c^\u5f52\u4e8e\u5c3d\u3002\u695a\u7559\u9999\u8ff7\u832b\u4e86\uff0c^\u4ed6\u4e0d\u50cf\u5389\u5bb3\u670b\u53cb\uff0c\u4e5f\u4e0d^\u60f3\u79bb\u5f00\u7231\u7740\u4ed6\u7684\u5973\u4eba\u4eec\uff0c^\u7a81\u7136\u695a\u7559\u9999\u5ffd\u7136\u7b11\u4e86\u7b11\uff0c^\u5728\u6309\u4e00\u77ac\u95f4\u3002\u4ed6\u5df2\u53c8\u6062^\u590d\u6210\u6614\u65e5\u7684\u695a\u7559\u9999\u4e86\u3002^\u4ed6\u8fc8\u5f00\u5927\u6b65\uff0c\u8d70\u5411\u4e86\u9ed1^\u8863\u8001\u59aa\u2014\u2014\u4ed6\u7a76\u7adf\u8bf4\u4e86\u4ec0^\u4e48\u5462\uff1f\u6ca1\u6709\u4eba\u77e5\u9053\u3002\u4f46^\u8fd9\u5df2\u4e0d\u91cd\u8981\uff0c\u56e0\u4e3a\u4ed6\u5df2^\u6765\u8fc7\uff0c\u8bdd\u8fc7\uff0c\u7231\u8fc7\u2014\u2014\u65e0^\u8bba\u5bf9\u4efb\u4f55\u4eba\u8bf4\u6765\uff0c\u8fd9\u90fd^\u5df2\u8db3\u591f\u3002";
    public static final String[] hintTexts = {
        "\u65f6\u95f4\u4e0d\u65e9\u4e86\uff0c\u6211\u5fc5\u987b\u5c3d^\u5feb\u8d76\u53bb\u89c1\u827e\u83c1\uff0c\u8ddd\u79bb\u7ea6^\u597d\u7684\u4e09\u66f4\u5929\u5df2\u7ecf\u4e0d\u8fdc\u4e86^\u3002\u597d\u50cf\u8fd9\u4e2a\u5ead\u9662\u5e03\u6ee1\u4e86^\u673a\u5173\uff0c\u770b\u6765\u6211\u8981\u7a0d\u52a0^\u5c0f\u5fc3\u4e86\u3002",
        "\u827e\u83c1\u8981\u6740\u6211\uff1f\u770b\u6765\u6211\u9700^\u8981\u591a\u52a0\u5c0f\u5fc3\u4e86\uff0c\u6700\u8fd1\u603b^\u662f\u9047\u5230\u5947\u602a\u7684\u5973\u4eba\u2026\u2026",
        "\u6309\u7167\u5f20\u6d01\u6d01\u7684\u8bf4\u6cd5\uff0c\u827e^\u83c1\u786e\u5b9e\u662f\u88ab\u4ed6\u4eec\u63b3\u5230\u4e86^\u8fd9\u4e2a\u5c71\u6d1e\u4e2d\u3002\u770b\u6765\u8fd9\u4e2a^\u5c71\u6d1e\u5fc5\u6709\u8e4a\u8df7\uff0c\u6211\u8981\u4ed4^\u7ec6\u8c03\u67e5\u4e00\u4e0b\u3002",
        "\u770b\u6765\u6211\u662f\u627e\u5bf9\u5730\u65b9\u4e86\uff0c^\u8fd9\u91cc\u673a\u5173\u91cd\u91cd\uff0c\u5982\u6b64\u4e25^\u5bc6\u7684\u628a\u624b\u5fc5\u7136\u6709\u91cd\u8981\u7684^\u79d8\u5bc6\uff0c\u5f20\u6d01\u6d01\u2026\u2026\u5979^\u5230\u5e95\u2026\u2026",
        "\u5929\u4e4b\u9601\uff0c\u6b66\u6797\u7981\u5730\u3002\u5c31^\u7b97\u662f\u9b3c\u95e8\u5173\uff0c\u4eca\u5929\u6211\u695a^\u7559\u9999\u4e5f\u8981\u95ef\u4e0a\u4e00\u95ef\uff01",
        "\u5f20\u6d01\u6d01\u2026\u2026\u827e\u83c1\u2026\u2026\u80e1^\u94c1\u82b1\u2026\u2026\u597d\u4e71\uff0c\u6211\u8fd8\u662f^\u901f\u5ea6\u6551\u51fa\u827e\u83c1\u79bb\u5f00\u8fd9\u91cc^\u4e3a\u597d",
        "\u4f7f\u7528\u8e6c\u5899\u672f\uff0c^\u8df3\u5230\u7ad6\u7acb\u7684\u7269\u4f53\u540e\uff0c^\u63092\u952e\u53ef\u4ee5\u8f6c\u8eab\u5411\u4e0a^\u8df3\u8dc3\u3002",
        "\u4f7f\u7528\u795e\u884c\u672f\uff0c^\u53cc\u51fb\u5e76\u6309\u4f4f\u5de6\u6216\u53f3\u952e\u53ef\u4ee5^\u5feb\u901f\u7a7f\u8fc7\u72ed\u7a84\u5730\u901a\u9053\u3002",
        "\u5c0f\u5fc3\uff01\u8981\u6ce8\u610f\u5979\u7684\u98de\u9556\uff0c^\u6211\u53ef\u4ee5\u7528\u6247\u5b50\u628a\u98de\u9556^\u6253\u56de\u53bb\u3002"
    };
    /**
     * While nonzero, state 0 does not advance the hint line. Once currentTime passes this value it
     * is reset to 0.
     */
    public static long cooldownTime;
    /**
     * Timestamp taken at the start of each loop iteration. All timing in a frame uses it instead
     * of reading the clock again.
     */
    public static long currentTime;
    public static byte[] recordBuffer = new byte[SAVE_SIZE];
    public final int[] colors = new int[]{
        65278, 8322814, 16711168, 16678526, 16646144
    };
    /**
     * Indexed by lastLevel. Added to a level's score in finishLevel.
     */
    public static final int[] timeBonus = {
        50, 60, 60, 70, 100, 160, 160, 220
    };
    /**
     * -1 while the pause menu is closed. State 1 returns to the pause menu when this is 0 or more,
     * and to the main menu otherwise.
     */
    public static int menuSel = -1;
    /**
     * Current option-menu selection, -1 when the menu is closed.
     */
    public static int optionSel = -1;
    public static int helpSel = -1;
    /**
     * Nonzero for each cleared level. The level list and state 8 only cover the leading run of
     * nonzero entries.
     */
    public static byte[] levelCleared = new byte[MAX_LEVEL];
    /**
     * 1 plays looping music, 0 keeps it stopped. Set by the sound prompt in state 21 and saved.
     */
    public static byte soundOn = 0;
    /**
     * Toggled between 0 and 1 in the options menu and saved straight away.
     */
    public static byte hintSetting = 1;
    public static short[] levelScore = new short[MAX_LEVEL];
    /**
     * Reset to 0 when a level starts. finishLevel subtracts 30 points per hit.
     */
    public static int hitCount;
    /**
     * Holds the level start time in ms during play, elapsed ms while paused, and elapsed seconds
     * once finishLevel has run.
     */
    public static long elapsedTime;
    /**
     * Index of the level that state 4 last set up, -1 until the first level starts. Scoring and
     * the results screen use it.
     */
    public static int lastLevel;
    /**
     * Keys are only mapped when this is 0, 3 or 4. initGame sets it to 3.
     */
    public static byte screenMode = 3;
    public static boolean pausedFlag = false;
    public static boolean resumeFlag = false;
    /**
     * Set when a level starts so the next drawMap fills the whole buffer before any incremental
     * redraw.
     */
    public static boolean redrawAll;
    /**
     * Index into hintTexts of the hint shown during play, or -1 when no hint is shown.
     * textLineOffset selects the line of that hint being drawn.
     */
    public static int pendingTextIndex;
    public static int textLineOffset;
    /**
     * Written by paint while it draws story text and read by updateGame on the next frame. It is
     * true once the text's last line has been shown.
     */
    public static boolean textDone;
    public static long stateDelay = 500L;
    /**
     * Number of story lines scrolled off the top. Each page turn adds 10.
     */
    public static int textScroll;
    /**
     * Scratch bytes for readUShort. Because the array is shared and static, two reads must not run
     * at the same time.
     */
    public static byte[] tmpBytes = new byte[4];
    /**
     * 16 by 16 scratch image, created in initGame, that flipped tiles are copied into before a
     * transformed draw.
     */
    public Graphics tempGraphics;
    public Image tempImage;

    public GameScreen(MainMidlet midlet) {
        this.midlet = midlet;
        // The small proportional font sets lineHeight, which all text layout uses for spacing.
        // initialized stays false so paint ignores calls until run() finishes setup.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = (short) font.getHeight();
        loadStage = 0;
        this.initialized = false;
    }

    public void playBgm() {
        // With sound off, any playing music is released. Otherwise the MIDI player is built once
        // from /bg.mid and reused across calls.
        if (soundOn == 0) {
            this.stopMusic();
        } else {
            try {
                if (this.bgmPlayer == null) {
                    this.bgmPlayer = Manager.createPlayer(Me4Android.getResourceAsStream(this.getClass(), "/bg.mid"), "audio/midi");
                }

                // Realizing a player that is already realized returns at once, so repeated calls
                // only restart playback. A loop count of -1 loops forever, and any error leaves
                // the game running without music.
                this.bgmPlayer.realize();
                this.bgmPlayer.setLoopCount(-1);
                this.bgmPlayer.start();
            } catch (Exception e) {
            }

        }
    }

    public void stopMusic() {
        try {
            // Deallocating and dropping the player means the next playBgm builds a new one from
            // the resource.
            if (this.bgmPlayer != null) {
                this.bgmPlayer.stop();
                this.bgmPlayer.deallocate();
                this.bgmPlayer = null;
            }
        } catch (Exception e) {
        }

    }

    public void updateGame() {
        // The lock is cleared here every frame, so it only lasts while a state keeps setting it
        // again.
        if (inputLocked) {
            inputLocked = false;
        }

        switch (gameState) {
            case 0:
                // With no hint showing, the level advances each frame. A press on slot 5 or 7
                // opens the pause menu instead.
                if (pendingTextIndex < 0) {
                    if (keyState[5] < 1 && keyState[7] < 1) {
                        levelData.update();
                    } else {
                        resetKeys();
                        markKeyTime();
                        this.pauseGame();
                    }
                } else {
                    // With a hint showing, any key advances one line when no cooldown runs. Input
                    // is then locked for the rest of the frame and debounce starts, so one press
                    // moves exactly one line.
                    if (cooldownTime == 0L && keyHeld != -1) {
                        ++textLineOffset;
                        inputLocked = true;
                        markKeyTime();
                    } else if (currentTime > cooldownTime) {
                        cooldownTime = 0L;
                    }

                    // Keys are cleared while a hint shows so they do not reach the level once the
                    // hint closes.
                    resetKeys();
                }
                break;
            case 1:
                // Quit confirmation: the right soft key returns to the pause menu if it was open
                // (menuSel of 0 or more), or to the main menu otherwise. Confirm ends the main
                // loop.
                if (keyState[6] >= 1) {
                    gameState = menuSel < 0 ? 2 : 3;
                } else if (keyState[5] >= 1) {
                    running = 0;
                }
                break;
            case 2:
                // The selected item slides 14 px per frame, reaching 140 after 10 frames. Keys are
                // only read once the slide has finished.
                if ((menuScroll += 14) >= 140) {

                    menuScroll = 140;
                    if (keyState[5] >= 1) {
                        switch (mainMenuIndex) {
                            case 0:
                                // Picks the first level whose entry is 0. If every level is
                                // cleared, currentLevel keeps its value. The level's story screen
                                // (state 9) comes first.
                                for (int level = 0; level < MAX_LEVEL; ++level) {
                                    if (levelCleared[level] == 0) {
                                        currentLevel = level;
                                        break;
                                    }

                                }
                                gameState = 9;
                                frameTick = 0;
                                break;

                            case 1:
                                // resetProgress only changes memory. The cleared state reaches the
                                // record store on the next save, after a win or a hint toggle.
                                textScroll = 0;
                                currentLevel = 0;
                                resetProgress();
                                gameState = 9;
                                break;
                            case 2:
                                optionSel = 2;
                                gameState = 18;
                                break;
                            case 3:
                                textScroll = 0;
                                gameState = 11;
                                break;
                            case 4:
                                gameState = 1;
                                break;
                            default:
                                break;
                        }

                        resetKeys();
                    } else if (keyState[0] == 1 || keyState[2] == 1) {
                        // Adding 4 steps back by one with wrap-around, so 1 becomes 0. When item 0
                        // is hidden (last level cleared, or the first level not yet cleared), 0
                        // jumps on to 4.
                        mainMenuIndex = (mainMenuIndex + 5 - 1) % 5;
                        if (mainMenuIndex == 0 && (levelCleared[5] > 0 || levelCleared[0] == 0)) {
                            mainMenuIndex = 4;
                        }
                        // Restarting the slide animates the newly selected item.
                        menuScroll = 0;
                        markKeyTime();
                    } else if (keyState[1] == 1 || keyState[3] == 1) {
                        // Steps forward with wrap-around, so 4 becomes 0. When item 0 is hidden,
                        // the selection skips on to 1.
                        mainMenuIndex = (mainMenuIndex + 1) % 5;
                        if (mainMenuIndex == 0 && (levelCleared[5] > 0 || levelCleared[0] == 0)) {
                            mainMenuIndex = 1;
                        }

                        menuScroll = 0;
                        markKeyTime();
                    }
                }
                break;
            case 3:
                if (keyState[5] >= 1) {
                    switch (menuSel) {
                        case 0:
                            // Debounce is cleared so the first input after resuming is not
                            // dropped. elapsedTime holds elapsed ms at this point, so currentTime
                            // minus it is a start time moved forward by the pause. For example, a
                            // start at 10000 paused at 40000 gives 30000, and resuming at 55000
                            // sets 25000, so the 15 s pause is not counted.
                            keyDebounce = false;
                            keyTime = 0L;
                            menuSel = -1;
                            gameState = 0;
                            elapsedTime = currentTime - elapsedTime;
                            resumeFlag = true;
                            break;
                        case 1:
                            menuSel = -1;
                            gameState = 2;
                            break;
                        case 2:
                            optionSel = 2;
                            gameState = 19;
                            break;
                        case 3:
                            gameState = 1;
                    }

                    resetKeys();
                } else if (keyState[0] == 1 || keyState[2] == 1) {
                    // Adding 3 steps back by one among the four pause items with wrap-around.
                    menuSel = (menuSel + 4 - 1) % 4;
                    markKeyTime();
                } else if (keyState[1] == 1 || keyState[3] == 1) {
                    menuSel = (menuSel + 1) % 4;
                    markKeyTime();
                }
                break;
            case 4:
                // Level intro. Entering sets frameTick to 0 and updateKeyState raises it to 1 at
                // the end of that frame, so this setup runs exactly once on the next frame. Input
                // is locked so a key press cannot reset frameTick.
                inputLocked = true;
                if (frameTick == 1) {
                    levelData.clear();
                    levelData.restart();
                    redrawAll = true;
                    // Levels 0 and 1 use sheet 0, levels 2 and 3 use sheet 1, and levels 4 and 5
                    // use sheet 2.
                    if (currentLevel < 2) {
                        tileImageIndex = 0;
                    } else if (currentLevel > 3) {
                        tileImageIndex = 2;
                    } else {
                        tileImageIndex = 1;
                    }

                    // A sheet 128 px wide with 16 px tiles gives 8 tiles per row.
                    tilesPerRow = mapImages[tileImageIndex].getWidth() / tileWidth;
                    loadStage = 0;
                    pendingTextIndex = -1;
                    textLineOffset = -1;
                    cooldownTime = 0L;
                    hitCount = 0;
                    // Records the level start in ms. pauseGame and finishLevel later convert it
                    // into an elapsed time.
                    elapsedTime = currentTime;
                    lastLevel = currentLevel;
                } else if (frameTick > 20) {
                    markKeyTime();
                    resetKeys();
                    gameState = 0;
                }
                break;
            case 5:
                if (keyState[5] >= 1) {
                    // Results screen: confirming after the last level goes to the ending story,
                    // and confirming on any other level goes to the next level's story.
                    if (currentLevel == 5) {
                        currentLevel = 0;
                        textScroll = 0;
                        resetKeys();
                        gameState = 10;
                        break;
                    }

                    ++currentLevel;
                    resetKeys();
                    gameState = 9;
                    frameTick = 0;
                    break;
                }

                // The right soft key advances the level index and returns to the main menu. It is
                // ignored on the last level.
                if (keyState[6] >= 1 && currentLevel != 5) {
                    ++currentLevel;
                    gameState = 2;
                }
                break;
            case 6:
                // The splash only counts frames here. paint switches the image and leaves for
                // state 21.
                inputLocked = true;
                ++splashFrame;
                break;
            case 7:
                // New-game confirmation: clears progress in memory and goes to the first level's
                // story, or backs out to the menu.
                if (keyState[5] >= 1) {
                    textScroll = 0;
                    currentLevel = 0;
                    resetProgress();
                    gameState = 9;
                    resetKeys();
                } else if (keyState[6] >= 1) {
                    gameState = 2;
                }
                break;
            case 8:
                if (keyState[6] >= 1) {
                    gameState = 2;
                } else if (keyState[5] >= 1) {
                    // Only a level already marked cleared can be replayed from the list.
                    if (levelCleared[currentLevel] > 0) {
                        gameState = 4;
                        frameTick = 0;
                    }
                } else {
                    int clearedCount;
                    // Counts the leading cleared levels. For example {1,1,0,1,0,0} gives 2, so the
                    // list shows levels 1 and 2 and the selection wraps between indices 0 and 1.
                    for (clearedCount = 0; clearedCount < MAX_LEVEL && levelCleared[clearedCount] != 0; ++clearedCount) {
                        ;
                    }

                    if (clearedCount > 0) {
                        if (keyState[0] == 1) {
                            currentLevel = (currentLevel + clearedCount - 1) % clearedCount;
                            markKeyTime();
                        } else if (keyState[1] == 1) {
                            currentLevel = (currentLevel + 1) % clearedCount;
                            markKeyTime();
                        }
                    }
                }
                break;
            case 9:
                // textDone comes from the previous paint, so the level only starts once its whole
                // story has been shown and a key is then pressed.
                if (textDone && keyHeld != -1) {
                    textScroll = 0;
                    gameState = 4;
                    frameTick = 0;
                }
                break;
            case 10:
                // After the ending the game waits for a key on state 15, with help preselected for
                // when the menu returns.
                if (textDone && keyHeld != -1) {
                    gameState = 15;
                    mainMenuIndex = 2;
                    // state 15 waits for a new key, not the one that ended the text
                    resetKeys();
                }
                break;
            case 11:
                if (textDone && keyHeld != -1) {
                    gameState = 2;
                }
                break;
            case 12:
                // After a loss, confirm replays the same level starting from its story, and the
                // right soft key returns to the menu.
                if (keyState[5] >= 1) {
                    gameState = 9;
                    // the story waits for a new key, not the one that chose to retry
                    resetKeys();
                    frameTick = 0;
                } else if (keyState[6] >= 1) {
                    gameState = 2;
                }
                break;
            case 13:
                // Prepares loading and hands over to state 14 in the same frame.
                inputLocked = true;
                frameTick = 0;
                stateDelay = 0L;
                gameState = 14;
                break;
            case 14:
                // Runs one load step per frame so the screen repaints between steps. Any exception
                // abandons the load and shows the main menu.
                try {
                    inputLocked = true;
                    this.advanceLoadStage();
                } catch (Exception e) {
                    loadStage = 0;
                    gameState = 2;
                }
                break;
            case 15:
                // Any key leaves the "press any key" screen for the main menu.
                if (keyHeld != -1) {
                    gameState = 2;
                    stateDelay = 70L;
                }
                break;
            case 16:
            case 17:
                // States 16 and 17 share this code. The state only decides whether leaving returns
                // to the main menu or the pause menu.
                if (keyState[5] >= 1) {
                    switch (optionSel) {
                        case 0:
                            // 1 minus the value flips it between 0 and 1. The new setting is saved
                            // immediately.
                            hintSetting = (byte) (1 - hintSetting);
                            saveProgress();
                            break;
                        case 1:
                            helpSel = 1;
                            if (gameState == 16) {
                                gameState = 18;
                            } else {
                                gameState = 19;
                            }
                            break;
                        case 2:
                            optionSel = -1;
                            if (gameState == 16) {
                                gameState = 2;
                            } else {
                                gameState = 3;
                            }
                    }

                    resetKeys();
                } else if (keyState[0] != 1 && keyState[2] != 1) {
                    if (keyState[1] == 1 || keyState[3] == 1) {
                        optionSel = (optionSel + 1) % 3;
                        markKeyTime();
                    }
                } else {
                    optionSel = (optionSel + 3 - 1) % 3;
                    markKeyTime();
                }
                break;
            case 18:
            case 19:
                // Help screens leave only on the right soft key, back to the menu they were opened
                // from.
                if (keyState[6] == 1) {
                    if (gameState == 18) {
                        gameState = 2;
                    } else {
                        gameState = 3;
                    }

                    resetKeys();
                }
                break;
            case 20:
                // The blank text screen returns to the main menu once done and a key is pressed.
                if (textDone && keyHeld != -1) {
                    gameState = 2;
                }
                break;
            case 21:
                // Sound prompt: the left soft key turns music on, the right turns it off. Either
                // choice is saved and starts loading. Keys are cleared every frame so other
                // presses do not linger.
                if (keyState[5] == 1) {
                    soundOn = 1;
                    gameState = 14;
                    playBgm();
                    saveProgress();
                } else if (keyState[6] == 1) {
                    soundOn = 0;
                    gameState = 14;
                    if (soundOn == 0) {
                        this.stopMusic();
                    }
                    saveProgress();
                }
                resetKeys();
                break;
            default:
                break;
        }

        // Runs last so every state reads this frame's edges before they are aged.
        updateKeyState();
    }

    public int tileIndex(int col, int row) {
        int level = currentLevel;
        // Returns the byte offset of the cell's attribute byte, or -1 outside the map. With width
        // 50, cell (3, 2) gives (100 + 3) * 2 = 206.
        return col >= 0 && col < levelWidth[level] && row >= 0 && row < levelHeight[level] ? (levelWidth[level] * row + col) * 2 : -1;
    }

    /**
     * Copies the buffer area at (srcX, srcY) into a width by height screen rectangle at (destX,
     * destY). The clip limits the draw, and the whole buffer is offset so the source point lands
     * on the destination.
     */
    public void drawScreenRegion(int srcX, int srcY, int width, int height, int destX, int destY) {
        // Clipping to the destination rectangle limits the full-buffer draw to just the copied
        // area.
        screenGraphics.setClip(destX, destY, width, height);
        screenGraphics.clipRect(destX, destY, width, height);
        screenGraphics.drawImage(bufferImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawLevelList(int top) {
        // Stops at the first uncleared level. Rows are one lineHeight apart from top, and the
        // current level is drawn in the highlight color.
        for (int level = 0; level < levelCleared.length && levelCleared[level] != 0; ++level) {
            if (level == currentLevel) {
                drawText("第 " + (level + 1) + " 关", -1, lineHeight * level + top, 16770143, 0);
            } else {
                drawText("第 " + (level + 1) + " 关", -1, lineHeight * level + top, 16711422, 0);
            }
        }
    }

    public void drawStoryScreen(String text, int top, int lines, int color) {
        // The backdrop is centered on the canvas. textDone is reset on every paint, so it only
        // reflects the current frame.
        screenGraphics.drawImage(uiImages[5], (this.getWidth() - uiImages[5].getWidth()) / 2, (this.getHeight() - uiImages[5].getHeight()) / 2, 0);
        // Lines already scrolled off start above the window. For example, with lineHeight 14 and
        // textScroll 10, y starts at 64 - 150 = -86, so the first ten lines only advance y.
        int y = 64 - textScroll * (lineHeight + 1);
        textDone = false;

        int start = 0;
        // The window is 10 lines tall and begins at y = 64.
        while (y < (lineHeight + 1) * 10 + 64) {
            int end = text.indexOf('^', start);
            if (end == -1) {
                end = text.length();
            }

            String line = text.substring(start, end);
            // A shadow copy in color 0 is drawn one pixel right and down, then the centered line
            // in the requested color.
            if (y >= 64) {
                drawText(line, (SCREEN_WIDTH - font.stringWidth(line)) / 2 + 1, y + 1, 0, 0);
                drawText(line, -1, y, color, 0);
            }

            y += lineHeight + 1;
            start = end + 1;
            // Once start passes the end, the last line has been consumed and the whole text is
            // visible.
            if (start > text.length()) {
                textDone = true;
                return;
            }
        }

        // a full page is shown: any key scrolls to the next page
        if (keyHeld != -1) {
            // Skips 10 lines per page. The debounce and key reset stop one press from turning
            // several pages.
            textScroll += 10;
            markKeyTime();
            resetKeys();
        }

    }

    private void drawMenuSprite(int y, int selected) {
        switch (gameState) {
            case 2:
                // 0 means item 0 is drawn: at least one level cleared and the last level not yet
                // cleared.
                int hideContinue = levelCleared[5] <= 0 && levelCleared[0] != 0 ? 0 : 1;

                for (int item = 0; item < 5; ++item) {
                    if (item != 0 || hideContinue == 0) {
                        if (item == selected) {
                            // The selected item shows a 171 by 62 area of the menu sheet. The
                            // sheet is offset by menuScroll - 140, so it slides in from the left
                            // until it reaches x = 0.
                            screenGraphics.setClip(0, y, 171, 62);
                            screenGraphics.drawImage(uiImages[4], menuScroll - 140, y, 0);
                            // Once fully in, a 100 by 28 label is added from sheet row 64 + item *
                            // 30, placed at y + 18. For example, item 1 at y = 40 draws the sheet
                            // at -36, so sheet row 94 lands at 58.
                            if (menuScroll - 140 == 0) {
                                screenGraphics.setClip(20, y + 18, 100, 28);
                                screenGraphics.drawImage(uiImages[4], menuScroll - 140, y - 64 - item * 30 + 18, 0);
                            }
                        } else {
                            // Unselected items show only a 30 px strip, taken from sheet columns
                            // 140 to 169.
                            screenGraphics.setClip(0, y, 30, 62);
                            screenGraphics.drawImage(uiImages[4], -140, y, 0);
                        }

                        // Resets the clip to the full screen. Each visible item takes 40 px.
                        screenGraphics.setClip(0, 0, SCREEN_WIDTH, 320);
                        y += 40;
                    }
                }
                break;
            default:
                break;
        }

    }

    private void drawMenu(int y, int selected, int color) {
        int current;
        int itemColor;
        switch (gameState) {
            case 2: {
                // firstRun hides help and hideContinue hides continue. The panel is one line
                // taller than the item count: 3 items use 4 lines, 4 items use 5, and 5 items use
                // 6.
                int firstRun = levelCleared[0] == 0 ? 1 : 0;
                int hideContinue = levelCleared[5] <= 0 && levelCleared[0] != 0 ? 0 : 1;
                int height;
                if (hideContinue != 0 && firstRun != 0) {
                    height = lineHeight * 4;
                } else if (hideContinue == 0 && firstRun == 0) {
                    height = lineHeight * 6;
                } else {
                    height = lineHeight * 5;
                }

                // The panel starts half a line above y = 40 so the first text line sits inside it.
                this.fillTransparentRect(40, 40 - (lineHeight >> 1), 160, height);

                // Adding 5 before the modulo maps a selection of -1 to 4 instead of a negative
                // index.
                current = (selected + 5) % 5;

                for (int item = 0; item < 5; ++item) {
                    // Item 0 is skipped while hidden, and item 2 is skipped before the first level
                    // is cleared.
                    if ((item != 0 || hideContinue == 0) && (item != 2 || firstRun == 0)) {
                        if (item == current) {
                            itemColor = 16770143;
                        } else {
                            itemColor = color;
                        }

                        drawText(this.mainItems[item], -1, y, itemColor, 0);
                        y += lineHeight;
                    }
                }

                break;
            }
            case 3:
                // The pause panel is sized for 4 items plus one line.
                this.fillTransparentRect(40, 40 - (lineHeight >> 1), 160, lineHeight * 5);

                current = (selected + 4) % 4;

                for (int item = 0; item < 4; ++item) {
                    if (item == current) {
                        itemColor = 16770143;
                    } else {
                        itemColor = color;
                    }

                    drawText(this.pauseItems[item], -1, y, itemColor, 0);
                    y += lineHeight;
                }

                break;
            case 16:
            case 17:
                this.fillTransparentRect(40, 80 - (lineHeight >> 1), 160, lineHeight * 4);

                // Adding 3 maps a selection of -1 to the last option.
                current = (selected + 3) % 3;

                for (int item = 0; item < 3; ++item) {
                    String label = this.optionItems[item];
                    if (item == 0) {
                        // Appends on or off according to hintSetting.
                        if (hintSetting != 0) {
                            label = label + "开";
                        } else {
                            label = label + "关";
                        }
                    }

                    if (item == current) {
                        itemColor = 16770143;
                    } else {
                        itemColor = color;
                    }

                    drawText(label, -1, y, itemColor, 0);
                    y += lineHeight;
                }

                break;
            case 18:
            case 19:
                current = (selected + 2) % 2;

                for (int item = 0; item < 2; ++item) {
                    if (item == 0) {
                        // Intro lines start one line below y and are split on '^'.
                        int lineY = y + lineHeight;
                        int start = 0;

                        while (true) {
                            int end = introText.indexOf('^', start);
                            if (end == -1) {
                                end = introText.length();
                            }

                            drawText(introText.substring(start, end), -1, lineY, color, 0);
                            lineY += lineHeight;
                            start = end + 1;
                            if (start > introText.length()) {
                                break;
                            }
                        }
                    } else {
                        // The second item sits 8 lines below y.
                        y += lineHeight * 8;
                    }

                    if (item == current) {
                        itemColor = 16770143;
                    } else {
                        itemColor = color;
                    }

                    drawText(this.blankText, -1, y, itemColor, 0);
                    // The back label is anchored at the bottom-right corner, (240, 316).
                    screenGraphics.drawString("返回", SCREEN_WIDTH, 316, Graphics.RIGHT | Graphics.BOTTOM);
                }

                break;
            default:
                break;
        }
    }

    private static void drawHud(int part) {
        switch (part) {
            case 0:
                break;
            case 1:
                // Part 1 shows a 41 by 52 corner taken from itemImage starting at x = 152. Part 0
                // draws nothing.
                screenGraphics.setClip(0, 0, 41, 52);
                screenGraphics.clipRect(0, 0, 41, 52);
                screenGraphics.drawImage(itemImage, -152, 0, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }

    }

    public int loadActors() {
        int size;
        try {
            // Format: a ushort count, then for each entry a ushort that is skipped and the bytes
            // SpriteSheet.load consumes. The result is a byte tally, or 0 when anything throws.
            InputStream in = Me4Android.getResourceAsStream(this.getClass(), "/toa.bin");
            int count = readUShort(in);
            // Replaces the shared sheet array before filling it, so a failure part-way leaves null
            // entries past the failing index.
            MapScene.spriteSheets = new SpriteSheet[count];
            size = 2;

            for (int index = 0; index < count; ++index) {
                readUShort(in);
                size += 2;
                SpriteSheet sheet = new SpriteSheet();
                MapScene.spriteSheets[index] = sheet;
                size += sheet.load(in);
            }

            in.close();
        } catch (Exception e) {
            size = 0;
        }

        return size;
    }

    public int loadLevelData() {
        int size;
        try {
            // Format: a ushort count, count big-endian 4-byte end offsets, then each level's
            // chunk.
            InputStream in = Me4Android.getResourceAsStream(this.getClass(), "/toc.bin");
            int count = readUShort(in);
            byte[] offsets = new byte[count * 4];
            readBytes(in, offsets, 0, count * 4);
            size = count * 4 + 2;

            for (int level = 0; level < count; ++level) {
                // Set before each levelData.load call. After the loop it holds the last loaded
                // index, count - 1.
                currentLevel = level;
                int begin;
                if (level > 0) {
                    // Offsets are cumulative ends, so a chunk begins where the previous one ended.
                    begin = readIntBE(offsets, (level - 1) * 4);
                } else {
                    begin = 0;
                }

                // Ends of 100 and 250 give lengths of 100 and 150.
                int length = readIntBE(offsets, level * 4) - begin;
                size += levelData.load(in, length);
            }

            in.close();
        } catch (Exception e) {
            size = 0;
        }

        return size;
    }

    public int loadTextTable() {
        int size;

        try {
            // Format: a ushort count, a 4-byte entry per item that is skipped, then each item as a
            // ushort length followed by its bytes.
            InputStream in = Me4Android.getResourceAsStream(this.getClass(), "/tos.bin");
            int count = readUShort(in);
            skipBytes(in, count * 4);
            // The bytes are read into this scratch buffer and dropped. An entry longer than 256
            // throws, which is caught, and the method returns 0.
            byte[] buffer = new byte[256];
            size = count * 4 + 2;

            for (int index = 0; index < count; ++index) {
                int length = readUShort(in);
                readBytes(in, buffer, 0, length);
                size += length;
            }

            in.close();
        } catch (Exception e) {
            size = 0;
        }

        return size;
    }

    public int loadTileSets() {
        int size;

        try {
            // Same offset table as toc.bin. Each chunk holds a 10-byte header followed by that
            // level's cell bytes.
            InputStream in = Me4Android.getResourceAsStream(this.getClass(), "/top.bin");
            int count = readUShort(in);
            byte[] offsets = new byte[count * 4];
            readBytes(in, offsets, 0, count * 4);
            size = count * 4 + 2;

            for (int level = 0; level < count; ++level) {
                int begin;
                if (level > 0) {
                    begin = readIntBE(offsets, (level - 1) * 4);
                } else {
                    begin = 0;
                }

                int length = readIntBE(offsets, level * 4) - begin;
                // The header is five ushorts: tile set ID, map width, map height, tile width and
                // tile height.
                tileSetId = readUShort(in);
                levelWidth[level] = readUShort(in);
                levelHeight[level] = readUShort(in);
                tileWidth = readUShort(in);
                tileHeight = readUShort(in);
                size += 10;
                // A chunk of 1010 bytes leaves 1000 bytes of cells, which is 500 cells at two
                // bytes each.
                int dataLength = length - 10;
                levelTiles[level] = new byte[dataLength];
                size += readBytes(in, levelTiles[level], 0, dataLength);
            }

            in.close();
        } catch (Exception e) {
            size = 0;
        }

        return size;
    }

    public void finishLevel(boolean won) {
        if (won) {
            levelCleared[currentLevel] = 1;
            // Converts start-time ms into whole seconds elapsed, truncating.
            elapsedTime = (currentTime - elapsedTime) / 1000L;
            // Score is 500 minus seconds minus 30 per hit plus the level bonus. For example, 95 s
            // with 2 hits on level 0 gives 500 - 95 - 60 + 50 = 395.
            levelScore[currentLevel] = (short) (500L - elapsedTime - hitCount * 30 + timeBonus[lastLevel]);
            // A negative result is clamped to 0 before saving. A win shows results (state 5), and
            // a loss shows the retry screen (state 12).
            if (levelScore[currentLevel] < 0) {
                levelScore[currentLevel] = 0;
            }

            saveProgress();
            gameState = 5;
        } else {
            gameState = 12;
        }

    }

    public void pauseGame() {
        // Only acts during play. elapsedTime becomes elapsed ms, and the pause menu opens on its
        // first item.
        if (gameState == 0) {
            menuSel = 0;
            gameState = 3;
            elapsedTime = currentTime - elapsedTime;
        }

    }

    public void advanceLoadStage() {
        // Increments first, so the first call runs step 1. Step numbers without a case do nothing,
        // which spreads the heavy loads over separate frames.
        switch (++loadStage) {
            case 1:
                levelData = new MapScene();
                break;
            case 3:
                loadTextTable();
                break;
            case 4:
                loadActors();
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Ten steps share this method, which picks its work from loadStage - 5.
                loadImagesForStage();
                break;
            case 15:
                this.loadTileSets();
                break;
            case 23:
                loadLevelData();
                break;
            case 31:
                // Step 31 ends loading: the counter resets, input is cleared and the main menu is
                // shown.
                loadStage = 0;
                markKeyTime();
                resetKeys();
                gameState = 2;
                // The menu sheet is loaded here if it is still missing, since state 2 draws from
                // it.
                if (uiImages[4] == null) {
                    loadImage(4, "/ui.png");
                }
                break;
            default:
                break;
        }
    }

    public static void loadImagesForStage() {
        try {
            // Each image loads only while its field is still null, so later loads reuse it. A
            // failed load is swallowed and leaves the field null.
            switch (loadStage - 5) {
                case 0:
                    // Uses the tile size as it stands at step 5, before loadTileSets reads headers
                    // at step 15. With 16 px tiles, (32 + 240) masked to a multiple of 16 is 272
                    // and the height is 352, exactly the 17 columns and 21 rows drawMap keeps.
                    bufferWidth = tileWidth * 2 + SCREEN_WIDTH & ~(tileWidth - 1);
                    bufferHeight = tileHeight * 2 + 320 & ~(tileHeight - 1);
                    bufferImage = Image.createImage(bufferWidth, bufferHeight);
                    bufferGraphics = bufferImage.getGraphics();
                    bufferDirect = DirectUtils.getDirectGraphics(bufferGraphics);
                    break;
                case 2:
                    if (itemImage == null) {
                        itemImage = Image.createImage("/daoju1.png");
                    }
                    break;
                case 3:
                    if (clxImage == null) {
                        clxImage = Image.createImage("/clx.png");
                    }
                    break;
                case 4:
                    if (drImage == null) {
                        drImage = Image.createImage("/dr.png");
                    }
                    break;
                case 5:
                    if (mapImages[0] == null) {
                        mapImages[0] = Image.createImage("/map1.png");
                    }
                    break;
                case 6:
                    if (mapImages[1] == null) {
                        mapImages[1] = Image.createImage("/map2.png");
                    }
                    break;
                case 7:
                    if (mapImages[2] == null) {
                        mapImages[2] = Image.createImage("/map3.png");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

    }

    public static byte getTileType(int col, int row) {
        // Cells outside the map count as type 3.
        byte type = 3;
        int level = currentLevel;
        if (col >= 0 && col < levelWidth[level] && row >= 0 && row < levelHeight[level]) {
            // Takes bits 1 to 5 of the attribute byte. Attribute 0x05 gives (5 & 62) >> 1 = 2,
            // which is then returned as 1. A stored 1 becomes 3, and other types pass through
            // unchanged.
            type = (byte) ((levelTiles[level][(levelWidth[level] * row + col) * 2] & 62) >> 1);
            if (type == 2) {
                type = 1;
            } else if (type == 1) {
                type = 3;
            }
        }

        return type;
    }

    public static void drawText(String text, int x, int y, int color, int outlineColor) {
        // An x of -1 centers the text on the 240 px width.
        if (x == -1) {
            x = (SCREEN_WIDTH - font.stringWidth(text)) / 2;
        }

        screenGraphics.setFont(font);
        // Resets the clip so partial clips left by earlier draws do not cut the text.
        screenGraphics.setClip(0, 0, SCREEN_WIDTH, 320);
        screenGraphics.clipRect(0, 0, SCREEN_WIDTH, 320);
        // Draws the outline at four one-pixel offsets. Every call in this class passes 0, so text
        // is always outlined in color 0.
        if (outlineColor >= 0) {
            screenGraphics.setColor(outlineColor);
            screenGraphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            screenGraphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
            screenGraphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
            screenGraphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        }

        screenGraphics.setColor(color);
        screenGraphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets Player2.abilities 0-9 to 1 and clears all levels. Does not save.
     */
    public static void resetProgress() {
        // Ten ability bytes and six cleared flags are reset.
        for (int index = 0; index < 10; ++index) {
            Player2.abilities[index] = 1;
        }

        for (int level = 0; level < MAX_LEVEL; ++level) {
            levelCleared[level] = 0;
        }

    }

    // record layout: bytes 0-9 flags, 10-15 cleared levels, 30-41 level scores (little endian)
    public static void saveProgress() {
        try {
            // Opening without create requires the store to exist already. loadProgress creates it
            // during initGame, which runs before any save. If it is absent, the exception is
            // swallowed and nothing is saved.
            RecordStore store = RecordStore.openRecordStore("CHURECORD", false);

            int index;
            for (index = 0; index < 10; ++index) {
                recordBuffer[index] = Player2.abilities[index];
            }

            for (index = 0; index < MAX_LEVEL; ++index) {
                recordBuffer[index + 10] = levelCleared[index];
            }

            for (index = 0; index < MAX_LEVEL; ++index) {
                // Low byte first. A score of 395 (0x018B) is stored as 0x8B at 30 + 2i and 0x01 at
                // 31 + 2i.
                recordBuffer[index * 2 + 30] = (byte) levelScore[index];
                recordBuffer[index * 2 + 31] = (byte) (levelScore[index] >> 8);
            }

            // The first save adds the record, and later saves overwrite record 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(CUR_PLAYER, recordBuffer, 0, SAVE_SIZE);
            } else {
                store.addRecord(recordBuffer, 0, SAVE_SIZE);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Creates the store if needed, then copies a valid record into the ability, cleared and score
     * arrays.
     */
    public static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("CHURECORD", true);
            // A record of any other length counts as missing, and defaults are restored.
            if (store.getNumRecords() > 0 && store.getRecord(CUR_PLAYER, recordBuffer, 0) == SAVE_SIZE) {
                for (int index = 0; index < 10; ++index) {
                    Player2.abilities[index] = recordBuffer[index];
                }

                for (int level = 0; level < MAX_LEVEL; ++level) {
                    levelCleared[level] = recordBuffer[level + 10];
                }

                for (int level = 0; level < MAX_LEVEL; ++level) {
                    // Masking the low byte undoes sign extension. For example 0x8B, 0x01 gives 139
                    // + 256 = 395.
                    levelScore[level] = (short) ((recordBuffer[level * 2 + 30] & 255) + (recordBuffer[level * 2 + 31] << 8));
                }
            } else {
                // With no usable record, progress starts from defaults.
                resetProgress();
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    public static boolean loadImage(int slot, String path) {
        boolean loaded = false;

        try {
            // Returns false and leaves the slot unchanged when the image cannot be created.
            uiImages[slot] = Image.createImage(path);
            loaded = true;
        } catch (Exception e) {
        }

        return loaded;
    }

    private static void drawSoftKeys(String left, String right) {
        if (left != null) {
            // Soft-key labels sit on the bottom line: the left one 3 px from the left edge, the
            // right one 2 px from the right edge. A null label is skipped.
            drawText(left, 3, 320 - lineHeight, 16711422, 0);
        }

        if (right != null) {
            drawText(right, SCREEN_WIDTH - font.stringWidth(right) - 2, 320 - lineHeight, 16711422, 0);
        }

    }

    public static void updateKeyState() {
        // Advancing the tick here lets frameTick count frames since the last press.
        ++frameTick;

        // Only slots 0 to 4 keep state across frames.
        for (int key = 0; key <= 4; ++key) {
            if (keyPending[key] == 0) {
                // A press seen for one frame becomes held, so states that test for 1 react once
                // per press. A release seen for one frame becomes idle.
                if (keyState[key] == 1) {
                    keyState[key] = 2;
                } else if (keyState[key] == -1) {
                    keyState[key] = 0;
                }
            } else {
                // A queued edge replaces the state only after the previous one has been visible
                // for a frame.
                keyState[key] = keyPending[key];
                keyPending[key] = 0;
            }
        }

        // Soft keys and slot 7 are one-shot and last exactly one frame.
        keyState[5] = 0;
        keyState[6] = 0;
        keyState[7] = 0;
    }

    @Override
    public void keyPressed(int keyCode) {
        // All keys are ignored while input is locked.
        if (!inputLocked) {
            if (keyDebounce) {
                // Presses within 300 ms of markKeyTime are dropped.
                if (System.currentTimeMillis() - keyTime <= 300L) {
                    return;
                }

                keyDebounce = false;
                keyTime = 0L;
            }

            int key = -1;
            // Keys map only in screenMode 0, 3 and 4. Codes follow Nokia FullCanvas: -1 to -4 are
            // the up, down, left and right arrows, -5 is center, -6 and -7 are the left and right
            // soft keys, and -11 is the end key.
            switch (screenMode) {
                default:
                    break;
                case 0:
                case 3:
                case 4:
                    switch (keyCode) {
                        case -11:
                            // The end key pauses play directly and maps to no slot.
                            pauseGame();
                            break;
                        case -7:
                            key = 6;
                            break;
                        case -6:
                            key = 5;
                            break;
                        case -5:
                        case KEY_NUM5:
                            // The center key or 5 is attack during play and confirm elsewhere.
                            keyHeld = -1;
                            if (gameState == 0) {
                                key = 4;
                            } else {
                                key = 5;
                            }
                            break;
                        case -4:
                        case KEY_NUM6:
                            key = 3;
                            break;
                        case -3:
                        case KEY_NUM4:
                            key = 2;
                            break;
                        case -2:
                        case KEY_NUM8:
                            key = 1;
                            break;
                        case -1:
                        case KEY_NUM2:
                            key = 0;
                    }

            }

            if (key > -1) {
                // a quick second press of left/right during play marks a double tap
                if (gameState == 0 && keyHeld == key && (keyHeld == 2 || keyHeld == 3) && frameTick <= 4) {
                    // Marks a double tap: the same left or right key pressed again within 4 frames
                    // of the last press.
                    keyState[key] = 3;
                } else {
                    keyHeld = (byte) key;
                    frameTick = 0;
                    // If the previous release has not been seen yet, the press waits in keyPending
                    // so both edges register.
                    if (keyState[key] == -1) {
                        keyPending[key] = 1;
                    } else {
                        keyState[key] = 1;
                        keyPending[key] = 0;
                    }
                }
            }

        }
    }

    @Override
    public void keyReleased(int keyCode) {
        // Soft keys need no release handling, since their slots clear every frame.
        if (!inputLocked) {
            int key = -1;
            switch (screenMode) {
                default:
                    break;
                case 0:
                case 3:
                case 4:
                    switch (keyCode) {
                        case -5:
                        case KEY_NUM0:
                        case KEY_NUM1:
                        case KEY_NUM3:
                        case KEY_NUM5:
                        case KEY_NUM7:
                        case KEY_NUM9:
                            // Releasing the center key or any odd numeric key releases attack, but
                            // only during play.
                            if (gameState == 0) {
                                key = 4;
                            }
                            break;
                        case -4:
                        case KEY_NUM6:
                            key = 3;
                            break;
                        case -3:
                        case KEY_NUM4:
                            key = 2;
                            break;
                        case -2:
                        case KEY_NUM8:
                            key = 1;
                            break;
                        case -1:
                        case KEY_NUM2:
                            key = 0;
                    }

            }

            if (key > -1) {
                // If the press has not been seen yet, the release is queued so the press still
                // registers for one frame.
                if (keyState[key] == 1) {
                    keyPending[key] = -1;
                } else {
                    keyState[key] = -1;
                    keyPending[key] = 0;
                }
            }

        }
    }

    public static int readByte(InputStream in) {
        int value = -1;

        try {
            // Returns the next byte, 0 to 255, or -1 at end of stream or on error.
            value = in.read();
        } catch (Exception e) {
        }

        return value;
    }

    public static int readUShort(InputStream in) {
        int index = 0;
        int value = -1;

        try {
            while (index < 2) {
                // Reads two bytes into the shared scratch array and decodes them as big-endian
                // unsigned. The result stays -1 if reading throws.
                tmpBytes[index] = (byte) in.read();
                ++index;
            }

            value = readShortBE(tmpBytes, 0);
        } catch (Exception e) {
        }

        return value;
    }

    public static int skipBytes(InputStream in, int count) {
        int index = 0;

        try {
            // Skips by reading byte by byte and returns -1 in every case. Callers ignore the
            // result.
            while (index < count) {
                in.read();
                ++index;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    public static int readBytes(InputStream in, byte[] buffer, int offset, int length) {
        int index = 0;

        try {
            while (index < length) {
                // Fills the buffer one byte at a time. Returns length, or -1 if a read throws.
                buffer[offset + index] = (byte) in.read();
                ++index;
            }
        } catch (Exception e) {
            length = -1;
        }

        return length;
    }

    public static final int readShortBE(byte[] bytes, int offset) {
        int next = offset + 1;
        int high = bytes[offset];
        // Corrects each signed byte to 0 to 255. Bytes 0x01 and 0xF0 give 256 - 16 = 240, then
        // +256 = 496 (0x1F0).
        int value = ((high < 0 ? high + 256 : high) << 8) + bytes[next];
        return bytes[next] < 0 ? value + 256 : value;
    }


    public static final int readIntBE(byte[] bytes, int offset) {
        int index = 0;
        int value = 0;

        while (index < 4) {
            // Each byte is shifted in big-endian order, and 256 is added when its signed value is
            // negative. This works like the two-byte reader.
            value = (value << 8) + bytes[offset];
            if (bytes[offset] < 0) {
                value += 256;
            }

            ++index;
            ++offset;
        }

        return value;
    }

    // draws the given line of a '^'-separated text; true once the text has no such line
    public static boolean drawStoryPage(String text, int lineIndex) {
        int line = 0;
        int start = 0;

        while (true) {
            int end = text.indexOf('^', start);
            if (end == -1) {
                end = text.length();
            }

            if (line == lineIndex) {
                // The line is drawn centered on the bottom text row of the screen.
                drawText(text.substring(start, end), -1, 320 - lineHeight - 1, 16777215, 0);
                return false;
            }

            start = end + 1;
            if (start > text.length()) {
                break;
            }

            ++line;
        }

        return true;
    }

    public static void markKeyTime() {
        // Starts the 300 ms window in which keyPressed ignores presses.
        keyDebounce = true;
        keyTime = System.currentTimeMillis();
    }

    public static void resetKeys() {
        // Clears every key slot and pending edge, and makes keyHeld read as "no key pressed".
        frameTick = 0;
        keyHeld = -1;

        for (int key = 0; key < 8; ++key) {
            keyState[key] = 0;
            keyPending[key] = 0;
        }

    }

    @Override
    public void paint(Graphics graphics) {
        if (this.initialized && graphics != null) {
            // The static graphics fields are only valid during this call and are nulled at the
            // end, so the drawing helpers only work from inside paint.
            screenGraphics = graphics;
            screenDirect = DirectUtils.getDirectGraphics(screenGraphics);
            switch (gameState) {
                case 0:
                case 1:
                case 3:
                case 17:
                case 19:
                    // The quit prompt opened from the main menu uses the plain background. Opened
                    // from the pause menu, it shows over the level.
                    if (gameState == 1 && menuSel < 0) {
                        drawScreen(2);
                    } else {
                        // The map is drawn at MapScene's camera, then the level's own drawing goes
                        // on top.
                        drawMap(MapScene.cameraX, MapScene.cameraY);
                        levelData.draw();
                        if (MapScene.showHud) {
                            drawHud(1);
                        }
                    }
                    if (gameState == 1) {
                        drawText("您确定退出游戏吗？", -1, 110, 16711422, 0);
                        drawSoftKeys("确认", "返回");
                        break;
                    }
                    switch (gameState) {
                        case 0:
                            // Closes the hint once its current line is past the end of the text.
                            if (pendingTextIndex >= 0 && drawStoryPage(hintTexts[pendingTextIndex], textLineOffset)) {
                                pendingTextIndex = -1;
                                textLineOffset = -1;
                            }
                            break;
                        case 3:
                            drawMenu(40, menuSel, 16711422);
                            break;
                        case 17:
                            drawMenu(80, optionSel, 16711422);
                            break;
                        case 19:
                            drawScreen(0);
                            drawMenu(60, helpSel, 16711422);
                            break;
                        default:
                            break;
                    }
                    drawHud(0);
                    break;
                case 2:
                    // Moves the selection off continue, which is hidden once the last level is
                    // cleared.
                    if (mainMenuIndex == 0 && levelCleared[5] > 0) {
                        mainMenuIndex = 2;
                    }
                    drawScreen(2);
                    drawMenuSprite(40, mainMenuIndex);
                    drawHud(0);
                    break;
                case 4:
                    drawScreen(2);
                    drawText("第 " + (currentLevel + 1) + " 关", -1, 80, 16711422, 0);
                    break;
                case 5:
                    drawScreen(2);
                    drawText("时间: " + elapsedTime + " 秒", -1, 60 - lineHeight + 40, 16711422, 0);
                    drawText("受伤次数: " + hitCount, -1, 100, 16711422, 0);
                    drawText("分数: " + levelScore[lastLevel], -1, lineHeight + 60 + 40, 16711422, 0);
                    if (lastLevel == 5) {
                        drawSoftKeys("结束", null);
                        break;
                    }
                    drawSoftKeys("下一关", "菜单");
                    break;
                case 6:
                    screenGraphics.setColor(255, 255, 255);
                    screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
                    // The first image shows while splashFrame is 20 or less, the second after
                    // that.
                    if (20 - splashFrame >= 0) {
                        try {
                            if (monternetImage == null) {
                                monternetImage = Image.createImage("/monternet.png");
                            }
                        } catch (Exception e) {
                            System.out.println("monternet error");
                        }
                        screenGraphics.drawImage(monternetImage, (getWidth() - monternetImage.getWidth()) / 2,
                                (getHeight() - monternetImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        try {
                            if (bboxImage == null) {
                                bboxImage = Image.createImage("/bbox.png");
                            }
                        } catch (Exception e) {
                            System.out.println("bbox error");
                        }
                        screenGraphics.drawImage(bboxImage, (getWidth() - bboxImage.getWidth()) / 2,
                                (getHeight() - bboxImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    // At frame 40 the images are released and the sound prompt follows.
                    if (splashFrame >= 40) {
                        monternetImage = null;
                        bboxImage = null;
                        gameState = 21;
                        stateDelay = 0L;
                    }
                    break;
                case 7:
                    drawScreen(2);
                    drawText("新的游戏将会重设数据", -1, 70 - lineHeight + 40, 16711422, 0);
                    drawText("您确定吗？", -1, 110, 16711422, 0);
                    drawSoftKeys("确认", "返回");
                    break;
                case 8:
                    drawScreen(1);
                    drawLevelList(64);
                    drawSoftKeys("确认", "返回");
                    break;
                case 9:
                    drawScreen(2);
                    drawStoryScreen(stageTexts[currentLevel], 64, 10, 15723251);
                    drawHud(0);
                    break;
                case 10:
                    drawScreen(2);
                    drawStoryScreen(endingText, 64, 10, 15723251);
                    drawHud(0);
                    break;
                case 11:
                    drawScreen(2);
                    drawStoryScreen(infoText, 64, 10, 15723251);
                    drawHud(0);
                    break;
                case 12:
                    drawScreen(2);
                    drawText("游戏结束", -1, 110, 16711422, 0);
                    drawSoftKeys("再来一遍", "菜单");
                    break;
                case 13:
                    drawScreen(0);
                    // Marks text as done and moves straight on to loading.
                    textDone = true;
                    gameState = 14;
                    break;
                case 14:
                    drawScreen(2);
                    break;
                case 15:
                    drawScreen(2);
                    // Flashes the prompt on and off every 200 ms.
                    if (currentTime % 400L < 200L) {
                        drawText("请按任意键", -1, 80, 16770143, 0);
                    }
                    break;
                case 16:
                    drawScreen(2);
                    drawMenu(80, optionSel, 16711422);
                    drawHud(0);
                    break;
                case 18:
                    drawScreen(0);
                    drawMenu(60, helpSel, 16711422);
                    drawHud(0);
                    break;
                case 20:
                    drawScreen(1);
                    drawStoryScreen("", 64, 10, 15723251);
                    drawHud(0);
                    break;
                case 21:
                    drawScreen(0);
                    drawText("是否启动声音", -1, 70 - lineHeight + 80, 16711422, 0);
                    drawSoftKeys("是", "否");
                    break;
                default:
                    break;
            }
            screenGraphics = null;
            screenDirect = null;
        }
    }

    @Override
    public void run() {
        if (!this.initialized) {
            // initialized is set briefly so the splash can paint once. It is then cleared so paint
            // stays idle while initGame loads, and initGame sets it again when done.
            this.initialized = true;
            inputLocked = true;
            gameState = 6;
            this.repaint();
            this.serviceRepaints();
            this.initialized = false;
            this.initGame();
            // One update runs the splash state so it starts counting frames.
            this.updateGame();
            resetKeys();
        }

        while (running != 0) {
            currentTime = System.currentTimeMillis();
            // Neither updates nor redraws happen while the canvas is hidden.
            if (this.isShown()) {
                this.updateGame();
                this.repaint();
                this.serviceRepaints();
            }

            try {
                // The 40 ms sleep sets the minimum frame period, at most about 25 frames per
                // second.
                Thread.sleep(40L);
            } catch (Exception e) {
            }
        }

        // After the loop ends, music stops and the midlet is told to end.
        this.stopMusic();
        this.midlet.notifyDestroyed();
        this.midlet.destroyApp(true);
    }

    // redraws newly exposed tile rows/columns into the wrap-around buffer, then blits it to the screen
    public void drawMap(int scrollX, int scrollY) {
        Graphics graphics = bufferGraphics;
        int leftCol = scrollX / tileWidth;
        // With 16 px tiles this covers columns left to left + 16 (17 columns, 272 px) and 21 rows
        // (352 px), which matches the buffer size.
        int rightCol = SCREEN_WIDTH / tileWidth + leftCol + 1;
        int topRow = scrollY / tileHeight;
        int bottomRow = 320 / tileHeight + topRow + 1;
        // A full redraw fills the whole range and records it as present.
        if (redrawAll) {
            redrawAll = false;
            drawTiles(graphics, leftCol, topRow, rightCol, bottomRow);

            viewLeftCol = leftCol;
            viewTopRow = topRow;
            viewRightCol = rightCol;
            viewBottomRow = bottomRow;
        }

        int from;
        int to;
        if (viewLeftCol != leftCol) {
            // Scrolling right draws from one past the old right column up to the new right.
            // Scrolling left draws from the new left up to one before the old left.
            if (viewLeftCol < leftCol) {
                from = viewRightCol + 1;
                to = rightCol;
            } else {
                from = leftCol;
                to = viewLeftCol - 1;
            }

            drawTiles(graphics, from, topRow, to, bottomRow);
            viewLeftCol = leftCol;
            viewRightCol = rightCol;
        }

        // Row changes redraw over the new column range, so a diagonal move is covered by the two
        // passes.
        if (viewTopRow != topRow) {
            if (viewTopRow < topRow) {
                from = viewBottomRow + 1;
                to = bottomRow;
            } else {
                from = topRow;
                to = viewTopRow - 1;
            }

            drawTiles(graphics, leftCol, from, rightCol, to);
            viewTopRow = topRow;
            viewBottomRow = bottomRow;
        }

        // Copies the buffer to the screen in up to four pieces where it wraps. With a 272 px
        // buffer, scrollX 200 gives startX 200 and endX 168. Screen x 0 to 71 then comes from
        // buffer 200 to 271, and the remaining 168 px from buffer 0.
        int startX = scrollX % bufferWidth;
        int startY = scrollY % bufferHeight;
        int endX = (scrollX + SCREEN_WIDTH) % bufferWidth;
        int endY = (scrollY + 320) % bufferHeight;
        if (endX > startX) {
            if (endY > startY) {
                drawScreenRegion(startX, startY, SCREEN_WIDTH, 320, 0, 0);
            } else {
                // Vertical wrap only: the top piece comes from startY down, the bottom piece from
                // buffer row 0.
                drawScreenRegion(startX, startY, SCREEN_WIDTH, 320 - endY, 0, 0);
                drawScreenRegion(startX, 0, SCREEN_WIDTH, endY, 0, 320 - endY);
            }
        } else {
            if (endY > startY) {
                drawScreenRegion(startX, startY, SCREEN_WIDTH - endX, 320, 0, 0);
                drawScreenRegion(0, startY, endX, 320, SCREEN_WIDTH - endX, 0);
            } else {
                drawScreenRegion(startX, startY, SCREEN_WIDTH - endX, 320 - endY, 0, 0);
                drawScreenRegion(startX, 0, SCREEN_WIDTH - endX, endY, 0, 320 - endY);
                drawScreenRegion(0, startY, endX, 320 - endY, SCREEN_WIDTH - endX, 0);
                drawScreenRegion(0, 0, endX, endY, SCREEN_WIDTH - endX, 320 - endY);
            }
        }
    }

    public void drawTiles(Graphics graphics, int left, int top, int right, int bottom) {
        int level = currentLevel;
        DirectGraphics direct = bufferDirect;
        // Buffer positions wrap, so cell (col, row) always lands at (col * tileWidth, row *
        // tileHeight) modulo the buffer size.
        int y = tileHeight * top % bufferHeight;

        for (int row = top; row <= bottom; ++row) {
            int x = tileWidth * left % bufferWidth;

            for (int col = left; col <= right; ++col) {
                int index = tileIndex(col, row);
                // Each cell is clipped to its own tile so the sheet draw only shows one tile.
                graphics.setClip(x, y, tileWidth, tileHeight);
                graphics.clipRect(x, y, tileWidth, tileHeight);
                if (index >= 0) {
                    byte attributes = levelTiles[level][index];
                    if (attributes != -1) {
                        // Bit 0 adds 256 to the tile number. With 8 tiles per row and 16 px tiles,
                        // tile 10 comes from source (32, 16).
                        int tile = (levelTiles[level][++index] & 255) + ((attributes & 1) << 8);
                        int srcY = tile / tilesPerRow * tileHeight;
                        int srcX = tile % tilesPerRow * tileWidth;
                        // Without flip bits the sheet is drawn directly, offset so the chosen tile
                        // falls in the clip.
                        if ((attributes & 192) == 0) {
                            graphics.drawImage(mapImages[tileImageIndex], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            // flipped tiles are copied to a scratch image and drawn with a transform
                            tempGraphics.drawImage(mapImages[tileImageIndex], -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
                            // Both flips become a 180 rotation. The scratch image is 16x16, so this
                            // path needs tiles no larger than that.
                            int transform = 0;
                            if ((attributes & 64) != 0) {
                                if ((attributes & 128) != 0) {
                                    transform = DirectGraphics.ROTATE_180;
                                } else {
                                    transform = DirectGraphics.FLIP_HORIZONTAL;
                                }
                            } else if ((attributes & 128) != 0) {
                                transform = DirectGraphics.FLIP_VERTICAL;
                            }

                            direct.drawImage(tempImage, x, y, Graphics.TOP | Graphics.LEFT, transform);
                        }
                    } else {
                        // An attribute of 0xFF marks an empty cell, filled with color 0.
                        graphics.setColor(0);
                        graphics.fillRect(x, y, tileWidth, tileHeight);
                    }
                } else {
                    // Cells outside the map are filled with color 0 too.
                    graphics.setColor(0);
                    graphics.fillRect(x, y, tileWidth, tileHeight);
                }

                x += tileWidth;
                if (x >= bufferWidth) {
                    x -= bufferWidth;
                }
            }

            y += tileHeight;
            if (y >= bufferHeight) {
                y -= bufferHeight;
            }
        }

    }

    /**
     * Mode 0 is plain black, mode 1 adds uiImages[2], and mode 2 also adds uiImages[3], both
     * centered at the top.
     */
    private void drawScreen(int mode) {
        // Resets the clip to the full screen before clearing it.
        screenGraphics.setClip(0, 0, SCREEN_WIDTH, 320);
        screenGraphics.clipRect(0, 0, SCREEN_WIDTH, 320);
        switch (mode) {
            case 0:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
                break;
            case 1:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
                screenGraphics.drawImage(uiImages[2], 120, 0, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
                screenGraphics.drawImage(uiImages[2], 120, 0, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.drawImage(uiImages[3], 120, 0, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }

    }

    @Override
    public void showNotify() {
        // Music only resumes if the player turned sound on.
        if (soundOn == 1) {
            this.playBgm();
        }

    }

    @Override
    public void hideNotify() {
        // Hiding the canvas stops music and pauses a running level.
        this.stopMusic();
        this.pauseGame();
    }

    public void fillTransparentRect(int x, int y, int width, int height) {
        screenGraphics.setClip(0, 0, SCREEN_WIDTH, 320);
        screenGraphics.clipRect(0, 0, SCREEN_WIDTH, 320);
        // The points trace the rectangle, with the bottom-right corner pushed one pixel down.
        int[] xPoints = new int[]{x, x + width, x + width, x + width - 1, x};
        int[] yPoints = new int[]{y, y, y + height + 1, y + height, y + height};
        // Fills through DirectGraphics with a packed ARGB color instead of Graphics.setColor.
        screenDirect.fillPolygon(xPoints, 0, yPoints, 0, 5, 1627389951);
    }

    public void initGame() {
        System.getProperty("microedition.platform");
        screenMode = 3;
        // Background, frame and story backdrop are loaded only if absent.
        if (uiImages[2] == null) {
            loadImage(2, "/bg.png");
        }

        if (uiImages[3] == null) {
            loadImage(3, "/kuang.png");
        }

        if (uiImages[5] == null) {
            loadImage(5, "/di.png");
        }

        // loadProgress runs before any save, which creates the record store that saveProgress
        // needs.
        loadProgress();
        lastLevel = -1;
        infoText = "信息";
        // Scratch surface for flipped tiles, sized 16 by 16.
        tempImage = Image.createImage(16, 16);
        tempGraphics = tempImage.getGraphics();
        textScroll = 0;
        // The default main-menu item is new game when nothing is cleared, help when the last level
        // is cleared, and continue otherwise.
        if (levelCleared[0] == 0) {
            mainMenuIndex = 1;
        } else if (levelCleared[5] > 0) {
            mainMenuIndex = 2;
        } else {
            mainMenuIndex = 0;
        }

        // Set last so paint stays idle until everything above is ready.
        this.initialized = true;
    }
}
