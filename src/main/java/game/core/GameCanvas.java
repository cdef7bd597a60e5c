/*
 * Runs a full-screen game as one integer state machine. A background thread calls repaint about
 * every frameDelay milliseconds, and paint switches on state to draw the current screen, run one
 * step of multi-frame loading, read buffered keys and pick the next state. The boot path goes from
 * logos (3) to stepwise resource loading (1) and the main menu (4). Starting a game builds a
 * battle over several frames (2), then unit choice (35), the skill shop (34), battle (10) and
 * result screens (16, 18, 20). Key events become bit flags in keyCode and a two-slot ring buffer
 * read by pollKey. Score upload runs through uploadScore, the worker and request pair, and
 * parseResponse, which sets states 1004 to 1006.
 */
package game.core;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Read from the application properties in the constructor and put into every upload URL.
     */
    public String gameId=null;
    public String gameProcess = null;
    /**
     * Appended to the upload URL only when it is not null.
     */
    public String mobileNo=null;
    /**
     * Stopped and replaced with a fresh worker on each upload, so only the latest request is
     * queued.
     */
    public HttpWorker uploader = null;
	public HttpRequest request = null;
	
	/**
	 * Defaults only; the constructor overwrites both with the real canvas size before any frame is
	 * painted.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	/**
	 * Money granted per level, indexed by level; with six entries, levelCount is 6 and the valid
	 * levels are 0 to 5.
	 */
	public static final int[] rewards = {4000,4000,5000,5000,8000,10000};
	/**
	 * settleScore subtracts each level's distance plus score from this cap to get the points added
	 * to the running total.
	 */
	public static int scoreCap = 10000;
	public static int levelCount = rewards.length;
	/**
	 * Holds the press time when play is paused into state 36, then is reused to hold the length of
	 * that pause.
	 */
	private static long lastPressTime;
	
	/**
	 * Points to the most recently constructed canvas.
	 */
	public static GameCanvas instance;
	/**
	 * Both images are set to null right after being drawn so the large logo bitmaps do not stay
	 * referenced.
	 */
	static Image overlayImage;
	static Image tempImage;
    public  int state; // 当前的主状态（场景类别）
    public int keyCode; //当前有效键值
    /**
     * Increments once per paint; the blinking code uses frameCount % 4 > 1, so frames 2 and 3 of
     * every four use one color and frames 0 and 1 the other.
     */
    public static int frameCount; //用来控制循环动画；每次重绘时加1；
    /**
     * First main-menu index drawn and reachable on page 0; 1 hides entry 0, 0 shows it.
     */
    public int levelStart; //主菜单游戏项目起始索引
    /**
     * 0 means single player (see isSinglePlayer) and 1 means versus, set by menu items 12 and 13.
     */
    private int playerMode;
    /**
     * Passed to startLevel instead of level in versus mode; menu items set it to 2 or 4.
     */
    public int difficulty;	//单机难度
    public BattleScene battle; //当前的战斗场景；
    public TileMap tileRenderer; //引用tileRenderer中一些变量;

    /**
     * Target milliseconds between repaints, used by run.
     */
    protected int frameDelay = 80; //每次重绘的时间间隔;
    protected volatile Thread thread; //线程;
    protected boolean running;
    /**
     * True while paint runs, so run does not request another repaint in the middle of a frame.
     */
    protected volatile boolean painting;
    
    /**
     * Shop (state 34) mode flags: inHand means the cursor walks the six purchasable items, inSlots
     * means it walks the tank's three skill slots.
     */
    boolean inHand = true;
    boolean inSlots = false;
    boolean backgroundOn;	//初始背景开关
    /**
     * A general per-state counter: the loading step in states 1 and 2, the frame timer in states 3
     * and 20, and the first text line shown in states 6 and 7.
     */
    public int stepCounter; //状态切换判断表量,dataIndex;
    public boolean ready; //预备开始游戏标志;
    public int menuPage; //主菜单子页面索引
    /**
     * Frames the current shop hint has been shown; the hint clears once this passes 12.
     */
    private int hintTimer; //存放临时定时数据
    /**
     * -1 means no hint; 0, 1 and 2 select shopLabels[12 + feedbackState] and also hide the item
     * description.
     */
    private int feedbackState; //存放临时 提示信息索引 ; 表示没有购买某项物品;
    /**
     * Index into BattleScene.units of the tank chosen in state 35 and then edited in the shop.
     */
    private int selectedCard; //unit选择菜单索引;存放当前选定unit的索引;
    /**
     * Once an upload succeeds, the menu upload entry goes to state 1007 instead of sending again.
     */
    private boolean scoreSubmitted; //记录是否已提交服务器

    public static int level; //关卡等级值
    /**
     * Index of the highlighted entry; its valid range depends on the state (menu entries, shop
     * items 0-5, slots 0-2, or listed units).
     */
    public int cursor; //菜单项索引值,上移,下移表量
    
    GameMIDlet midlet;  //函数调用句柄;

    /**
     * Ring buffer: pushKey writes at keyHead and pollKey reads at keyTail, and equal indices mean
     * empty. With two slots a push into a full buffer moves keyTail past the oldest key, so at
     * most one unread key is kept and the newest press wins.
     */
    public static int keyBufferSize = 2;
    protected static int[] keyBuffer = new int[keyBufferSize];
    protected static int keyHead = 0;
    protected static int keyTail = 0;

    /**
     * Maps each single-player level to the scene type passed to BattleScene.create; for example
     * level 3 uses type 1.
     */
    static final int[] levelTable = {0, 2, 2, 1, 1, 0};

    public GameCanvas(GameMIDlet midlet)
    {
    	
        super();
        // Set before anything else so static code can reach this canvas.
        instance = this;
        screenWidth = getWidth();
		screenHeight = getHeight();
        // Starts in the logo sequence; state 3 moves to 1 and then to the main menu.
        state = 3;  //场景类别--开机
        // The render loop starts here, and run keeps calling repaint while thread is not null.
        thread = new Thread(this);
        thread.start();
        running = true;
        painting = false;

        this.midlet = midlet;
        gameId = midlet.getAppProperty("GAME_ID");
        gameProcess = midlet.getAppProperty("GAME_PROCESS");
        backgroundOn = true;
        scoreSubmitted = false;
        uploader = new HttpWorker();
        request = new HttpRequest(this);
    }

    /**
     * Sends the given score and switches to the progress screen; parseResponse later receives the
     * reply text and picks the result state.
     */
    public final void uploadScore(int score) {

        // Stops any earlier upload before replacing the worker and request with new objects.
        uploader.stop();
        uploader = new HttpWorker();
        request = new HttpRequest(this);

        // Builds a query string of gameid, score and process, plus mobile when a number is known.
        StringBuffer url = new StringBuffer("http://mbox.example/score/record.jsp?gameid=");
        url.append(gameId);
        url.append("&score=");
        url.append(score);
        url.append("&process=");
        url.append(gameProcess);
        if (mobileNo != null) {
            url.append("&mobile=");
            url.append(mobileNo);
        }
        String r = url.toString();
        System.out.println(r);
        // Clears the request's cancelled flag before it is queued.
        request.clearCancelled();
        request.url = r;
        request.setMethod(0);
        // Shows the progress screen until parseResponse sets the result state. It is set before
        // the request is queued, so a quick reply is not overwritten.
        state = 1000;   // 上传积分
        uploader.enqueue(request);
    }

    /**
     * Expects the status to start at the second character: "+OK" in positions 1-3 means success
     * (1004). "-ERR" in positions 1-4 reads a code from positions 6-8, where "-10" asks for a
     * phone number (1005, which paint turns into the phone form) and any other code means failure
     * (1006). Any other reply also goes to 1006.
     */
    public final void parseResponse(String r) {

		String res = r.substring(1,4);

		if (res.compareTo("+OK") == 0) {
			scoreSubmitted = true;
			state = 1004;   // 上传积分成功

		} else if (r.substring(1,5).compareTo("-ERR") == 0) {
			res = r.substring(6,9);
			if (res.compareTo("-10") == 0) {
				// 输入电话号码
				state = 1005;
			} else {
				state = 1006;
			}
		} else {
			state = 1006;
		}
    }
	
	/**
	 * Builds the runtime object for unit type prod around sprite ent; Tank and Projectile also
	 * receive this canvas.
	 */
	public final Unit createUnit(int prod, Sprite ent){
		
		// Ids 0-3 build Tank, 4-5 build Projectile, any other id builds a plain Unit.
		switch (prod) {
		case 0:
		case 1:
		case 2:
		case 3:
			return new Tank(prod,ent,this);
		case 4:
		case 5:
			return new Projectile(prod, ent, this);
		default: 
			return new Unit(prod, ent);
		}
	}
    

    /**绘制标题画面及战车图案*/
    private void drawTitle(Graphics g)
    {
    	// Uses the sprites in unitTypes[2] and [3], which state 3 loads on its final step before
    	// the title can be shown.
    	BattleScene.unitTypes[3].draw(g,14,51,1,0,0);
    	BattleScene.unitTypes[2].draw(g,113,63,-2147483647,0,0);

    	// Title text is clipped to a fixed 128x128 area whatever the real screen size is.
    	g.setClip(0, 0, 128, 128);
    	g.setColor(0xFFFF00);
    	g.drawString("燃烧战车", 25, 38, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x00FF00);
    	g.drawString("单机版", 68, 50, Graphics.TOP | Graphics.LEFT);
    }

	/**主界面绘制*/
    public final void paint(Graphics g)
    {
    	// Marks a frame as in progress for run. Every branch below runs inside one try block, so
    	// an exception in any state is printed and the frame ends. painting is still cleared after
    	// the catch.
    	painting = true;
		
		// Set the small system font for every frame; state 36 sets it again.
		frameCount++;
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		try
        {
        	switch (state)
            {
			case 1: //开机界面
				{
					//允许在所给的 Clip 中作图
					g.setClip(0,0,screenWidth,screenHeight);
					
					// Loading screen: one global resource step is loaded per frame so the progress
					// bar can be redrawn between steps.
					drawPanel(g,0,0,screenWidth,screenHeight,0 );
					drawTitle(g);
					//画进度条
					g.setColor(0xFFFFFF);
					g.drawRect(2, 120, 124, 4);
					g.setColor(0x00ff00);
					// The bar fills stepCounter/6 of 124 pixels; for example, step 3 fills 62
					// pixels.
					g.fillRect(3, 121, stepCounter * 124 / 6, 3);
            
            //分步骤加载全局资源
	    		if(BattleScene.loadGlobals(this, stepCounter++))
	    		{	
    				overlayImage = null;
    				System.gc();
					resetInput();
					stepCounter = 0;
					levelStart = 1; //设定菜单游戏项目起始索引
					cursor = 1;
					state = 4; //主菜单设置
	    		}
				}break;
            
            case 2:
            	{
            		// Battle set-up runs one step per frame (0 to 4), so each costly call is
            		// followed by a redrawn progress bar.
            		drawPanel(g,0,0,screenWidth,screenHeight,0);
					ready = false;
					//分步骤执行
					switch (stepCounter)
                    {
                    case 0:
                    	stepCounter = 1;
                    	break;
                    case 1: //传入游戏类别值
						{
							// Single player picks the scene type from levelTable for the current
							// level; versus picks it with GameMIDlet.randomInt(3).
							battle = BattleScene.create(this, isSinglePlayer()? levelTable[level] : GameMIDlet.randomInt(3));
							stepCounter = 2;
						}break;
                    case 2: //tileRenderer表示当前游戏项目地图信息
						{
							// Read only after create has run in the previous step.
							tileRenderer = BattleScene.tileMap;
							stepCounter = 3;
						}break;
                    case 3: //设置关卡或难度
						{
							// Single player starts at the current level; versus passes the chosen
							// difficulty instead.
							battle.startLevel(isSinglePlayer()? level : difficulty);
							stepCounter = 4;
						}break;
                    case 4:
						{
							ready = true;
						} break;
                    }
					g.setColor(0xFFFFFF);
					g.drawRect(2, 120, 124, 4);
					g.setColor(0x00ff00);
					// The bar fills stepCounter/4 of 124 pixels; for example, step 2 fills 62
					// pixels.
					g.fillRect(3, 121, stepCounter * 124 / 4, 3);
					if(GameCanvas.this.isSinglePlayer())
					{
						g.setColor(0x00ff00);
						g.drawString(GameMIDlet.chapterNames[level][0], screenWidth >> 1, 20, Graphics.TOP | Graphics.HCENTER);
						g.drawString(GameMIDlet.chapterNames[level][1], screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
					}
					// When ready, single player goes to unit selection (35) and versus goes
					// straight into battle (10); input is cleared so a key from the loading frames
					// does not act there.
					if (ready)
                    {
						stepCounter = 0;
						resetInput();
						if(GameCanvas.this.isSinglePlayer()) {
							cursor = 0;
							state = 35;
						} else {
							state = 10;
						}
                    } 
				}break;
            
            case 3: //开机界面：依次显示标志图片，最后加载公共资源
				{
					 // Counts frames; only frames 1, 20 and 30 draw a logo and frame 35 loads
					 // resources, so each logo is drawn once and later frames draw nothing.
					 stepCounter++;
					 g.setClip(0, 0, screenWidth, screenHeight);//允许在所给的 Clip 中作图
					
					if(stepCounter == 1){
						tempImage = GameMIDlet.loadImage(0); 
                		g.drawImage(tempImage, screenWidth>>1, 36, 17);
						g.setColor(0xee1921);
						g.drawString("移动互连 无限可能",screenWidth>>1,90,17);
						tempImage = null;
					}
					else if(stepCounter == 20){
						g.setColor(0xFFFFFF);
						g.fillRect(0, 0, screenWidth, screenHeight);
						tempImage = GameMIDlet.loadImage(1); 
                		g.drawImage(tempImage, 6, 6, 20);
                		
                		overlayImage = GameMIDlet.loadImage(2);
                    	g.drawImage(overlayImage, screenWidth>>1, 57, 17);
						
						overlayImage = null;
						tempImage = null;
						
						g.setColor(0x9ba6ad);
						g.drawString("示例无线代理发行",screenWidth>>1,95, 17);
					}
					else if (stepCounter == 30){
						g.setColor(0xFFFFFF);
						g.fillRect(0, 0, screenWidth, screenHeight);
						tempImage = GameMIDlet.loadImage(3);
                		g.drawImage(tempImage, screenWidth>>1, (screenHeight>>1)-10, 3);
                		g.setColor(0);
                		g.drawString("EXAMPLE'S FLYING", screenWidth>>1, 75, 17);
						tempImage = null;
					}
					else if (stepCounter == 35)
					{ 
                		//加载配置信息
						GameMIDlet.saveRecord(0);
						
						TileMap.loadMasks();
						GameMIDlet.loadSounds();
						
						// Hands over to stepwise loading in state 1 from a fresh step count.
						stepCounter = 0; 
						state = 1;
						GameMIDlet.playSound(0, 250);		
						// Keeps menu entry 3 in step with save slot 1: a stored 0 shows entry 8
						// instead. Menu cases 3 and 8 swap the entry and write the matching value
						// back.
						if(GameMIDlet.getSaveValue(1) == 0) {
							GameMIDlet.mainMenuItems[3] = 8;
						}
						
						// Loads the two sprites and unit pools that drawTitle draws in state 1.
						BattleScene.unitTypes[2] = Sprite.load(2);
						BattleScene.loadUnitPool(this, 2, 4);
						BattleScene.unitTypes[3] = Sprite.load(3);
						BattleScene.loadUnitPool(this, 3, 4);
						
					}
				}break;
            
            case 4: 
				{
					g.setColor(0x000000);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawPanel(g,0,0,screenWidth,screenHeight,0 );
					int cursorStart = 0, cursorEnd = 0, cursorEmpty = 0;
					int[] menu = null;
                    // Page 0 is the main menu starting at levelStart, page 1 the story submenu and
                    // page 2 the versus submenu, both starting at 0.
                    if (menuPage == 0)  {
                        cursorStart = levelStart;
                        menu = GameMIDlet.mainMenuItems;
                      
                    } else if (menuPage == 1) {  //子菜单
                        cursorStart = 0;
                        menu = GameMIDlet.storyMenuItems;

                    } else if (menuPage == 2) {
                        cursorStart = 0;
                        menu = GameMIDlet.versusMenuItems;
                    }
					
					cursorEnd = menu.length;

					/* draw menu labels */
					cursorEmpty = screenHeight >> 1;
					// Centers the list vertically. For a 7-entry list starting at 1 on a 208-pixel
					// screen, half is 3 and centre is 104, so entry 1 is at y 59 and entry 4 at y
					// 104.
					int half = (cursorEnd - cursorStart)>>1;

					for (int i = cursorStart;i < cursorEnd;i++)
                    {
						int ypos = 0;
						ypos = cursorEmpty + (i - cursorStart - half) * 15;

						if (cursor == i)  {
							if((frameCount % 4) > 1) {
								g.setColor(0xffffff);
							} else {
								g.setColor(0x00ffff);
							}
							g.drawString(GameMIDlet.menuLabels[menu[i]], (screenWidth >> 1), ypos + 4, Graphics.TOP | Graphics.HCENTER);
						} else { //非走马灯光亮区
							g.setColor(0x00ff00);
							g.drawString(GameMIDlet.menuLabels[menu[i]], (screenWidth >> 1), ypos + 4, Graphics.TOP | Graphics.HCENTER);
						}
					}

				/* user input */
					switch (pollKey()) 
                    {
						case 4:
							cursor--;
							if (cursor < cursorStart) {
								cursor = cursorEnd - 1;
							}
							break;
						case 8:
							cursor++;
							if (cursor > cursorEnd - 1) {
								cursor = cursorStart;
							}
							break;
						case 8192:
						case 262144:
							// Dispatches on the item id stored in the menu array, not on the
							// cursor position, so toggle entries can change meaning by rewriting
							// their own id.
							switch (menu[cursor])
                            {
                            case 0:
								{
									// Returns to the existing battle without rebuilding it.
									state = 10;
									resetInput();
									keyCode = 0;
								}break;
							case 1:
                            	{
									cursor = 0; 
									menuPage = 1;
                            	}break;
							case 2:
							{
								cursor = 0; 
								menuPage = 2;
							}break;
							case 3:
							{
								// Entries 3 and 8 swap each other and store 0 or 1 in save slot 1;
								// entries 4 and 15 do the same for backgroundOn.
								menu[cursor] = 8;
								GameMIDlet.setSaveValue(1, 0);
								
							} break;
							case 8:
							{
								menu[cursor] = 3;
								GameMIDlet.setSaveValue(1, 1);
							} break;
                            	
                            case 4: //关闭背景
                            {
								menu[cursor] = 15;
								backgroundOn = false;
                            } break;
                                
                            case 15: //打开背景
                            {
								menu[cursor] = 4;
								backgroundOn = true;
                            } break;
                            
                            case 5:
                        	{
                                // Loads text block 0 for the pager in state 6, and entry 6 loads
                                // block 1 for state 7.
                                GameMIDlet.loadText(GameMIDlet.stringResPath, 0);
                              	state = 6;
                            }break;

                            case 6:
                            {
								GameMIDlet.loadText(GameMIDlet.stringResPath, 1);
                                state = 7;
                                
                            } break;
                                
                            case 7: //退出
								// Writes the record before the application is destroyed.
								GameMIDlet.saveRecord(1);
								midlet.destroyApp(true);
								
								break;
							case 9: //新游戏
								{
									// New game: single player from level 0 through the stepwise
									// set-up in state 2.
									playerMode = 0;
									state = 2;	
									GameMIDlet.saveRecord(2);									
                            	 	level = 0;
									stepCounter = 0;
                            	} break;
                            case 10: //继续游戏
                            {
                                playerMode = 0;
                            	state = 2;
								// Continue resumes at the chapter that settleScore stored in save
								// slot 0.
								level = GameMIDlet.getSaveValue(0);
				
								stepCounter = 0;
								
                            } break;
                                    
                            case 11: //上传积分
                            {
                                if (scoreSubmitted) {
                                    state = 1007;
                                } else {
                                    // Uploads the running total kept in save slot 6, unless an
                                    // earlier upload in this session already succeeded.
                                    uploadScore(GameMIDlet.getSaveValue(6));
                                }
                            } break;
                            
                            case 12:
                            {
                                // Versus entries differ only in difficulty: 12 uses 2 and 13 uses
                                // 4.
                                playerMode = 1;
                                difficulty = 2;
                                state = 2;
                                stepCounter = 0;
                                
                            } break;
                            
                            case 13:
                            {
                                playerMode = 1;
                                difficulty = 4;
                                state = 2;
                                stepCounter = 0;

                            } break;
                            
							case 14: //返回
								{
									menuPage = 0;
									cursor = levelStart;
								}	break;
  

                            }	break;
					}
				} break;
            
            case 6: //成就界面：帮助、英雄榜
				{
            		// Text pager: draws seven CR-LF lines from line stepCounter. The left soft key
            		// moves seven lines on and wraps past 25 (0, 7, 14, 21, 28 to 0). The right
            		// soft key frees the text and returns to the menu.
            		drawPanel(g,0,0,screenWidth,screenHeight,0 );
					g.setColor(0xFFFFFF);
					drawWrappedLines(g, GameMIDlet.stringText, 5, 10, 14, stepCounter, 7);
            		g.drawString(GameMIDlet.shopLabels[5], screenWidth-8, screenHeight - 8, Graphics.BOTTOM | Graphics.RIGHT);
					g.drawString(GameMIDlet.shopLabels[8], 8, screenHeight - 8, Graphics.BOTTOM | Graphics.LEFT);
					if(keyCode == 262144 )
					{
						stepCounter+=7;
						if(stepCounter > 25)
						{
							stepCounter = 0;
						}
					}
					else if (keyCode == 524288) 
					{
						stepCounter = 0;
						state = 4;
						GameMIDlet.stringText = null;
						System.gc();
					}
					// Clearing keyCode every frame makes one press act on only one frame, even
					// while the key is held.
					resetInput();
				} break;
			case 7: //成就界面：帮助、英雄榜
				{
            		// Same pager as state 6, but the page wraps past 16 (0, 7, 14, 21 to 0).
            		drawPanel(g,0,0,screenWidth,screenHeight,0 );
					g.setColor(0xFFFFFF);
					drawWrappedLines(g, GameMIDlet.stringText, 5, 10, 14, stepCounter, 7);
            		g.drawString(GameMIDlet.shopLabels[5], screenWidth-8, screenHeight - 8, Graphics.BOTTOM | Graphics.RIGHT);
					g.drawString(GameMIDlet.shopLabels[8], 8, screenHeight - 8, Graphics.BOTTOM | Graphics.LEFT);
					if(keyCode == 262144 )
					{
						stepCounter+=7;
						if(stepCounter > 16)
						{
							stepCounter = 0;
						}
					}
					else if (keyCode == 524288) 
					{
						stepCounter = 0;
						state = 4;
						GameMIDlet.stringText = null;
						System.gc();
					}
					resetInput();
				} break;

			case 10: 
				{
					// Battle frame: logic advances once, then draws; state 36 only renders, so
					// play is frozen while help is shown.
					battle.update();
					battle.render(g);
				} break;
            
			case 16: //战斗结果
            {
				// Level result screen; it reads keyCode directly and does not drain the key
				// buffer.
				drawPanel(g,0,0,screenWidth,screenHeight,0 );
				g.setColor(0x00ff00);
				g.drawString(GameMIDlet.shopLabels[6], screenWidth>>1, 30, Graphics.TOP | Graphics.HCENTER);

                if(isSinglePlayer()) {
                    g.drawString(GameMIDlet.shopLabels[8], screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    g.drawString(GameMIDlet.shopLabels[5], screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                }

                int pos = screenHeight >> 1;

				g.setClip(0, 0, screenWidth, screenHeight);//允许在所给的 Clip 中作图
				
				g.setColor(0xffffff);
				g.drawString("得分总值:", 20, pos, 20);
				g.drawString(""+GameMIDlet.getSaveValue(6), 80, pos + 1, 20);
				
				pos += 15;
				g.drawString("奖励金钱:", 20, pos, 20);
				g.drawString(""+rewards[level], 80, pos + 1, 20);
				
                if (keyCode == 524288) 
                {
                    // Right soft key: single player moves to the next level's set-up, or to the
                    // completion screen (20) after the last level (index 5); versus returns to the
                    // menu.
                    if(isSinglePlayer()/*Single Player*/)
                    {
                    	if(level < levelCount-1)
                    	{
                    		level += 1;
                    		state = 2;                    	
                    	}
                    	else
                        {
                    		state = 20;//通关
                        }
                    }
                    else	/*Mul Player*/
                    {
						state = 4;
						cursor = 1;
						menuPage = 0;
                    }
                    
                }
            }break;
			case 18:
            {
				// Shows the accumulated total and waits for the right soft key to return to the
				// main menu.
				drawPanel(g,0,0,screenWidth,screenHeight,0 );
				
				g.setColor(0x00ff00);
				g.drawString(GameMIDlet.shopLabels[5], screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
				int pos = screenHeight >> 1;

				g.setClip(0, 0, screenWidth, screenHeight);//允许在所给的 Clip 中作图
				
				g.drawString(GameMIDlet.shopLabels[7], screenWidth>>1, 30, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xffffff);
				g.drawString("得分总值:", 20, pos, 20);
				g.drawString(""+GameMIDlet.getSaveValue(6), 80, pos + 1, 20);
				
				
                if (keyCode == 524288)                 
					{
						state = 4;
						cursor = 1;
						levelStart = 1;
						menuPage = 0;
					}
            }break;
              
			case 20:
			{
				drawPanel(g,0,0,screenWidth,screenHeight,0 );
				g.setColor(0x00ff00);
				g.drawString(GameMIDlet.shopLabels[6], screenWidth>>1, screenHeight>>1, Graphics.TOP | Graphics.HCENTER);
				// Completion banner stays for 31 frames, then returns to the main menu with a
				// cleared step counter.
				stepCounter++;
				if(stepCounter > 30)
				{
					state = 4;
					cursor = 1;
					levelStart = 1; //设定菜单游戏项目起始索引
					menuPage = 0;
					stepCounter = 0;
				}
			} break;
				
			case 34:
			{   
				g.setColor(153,170,187);
				g.fillRect(0,0,screenWidth,screenHeight);

				g.setColor(0x000000);
				SpriteSheet icons =  BattleScene.gameFont;
			
				g.drawRect(3, 47, 124, 36);
				g.setColor(0, 0 ,41);
				g.fillRect(5,49,121,33);
				g.setColor(0x000000);
				g.drawRect(3,87,58,19);
				g.drawRect(69,87,58,19);
				g.setColor(0, 0 ,41);
				g.fillRect(5,89,55,16);
				g.fillRect(71,89,55,16);

				g.drawString(GameMIDlet.shopLabels[19], 80, 115, 20);
                   
				int offset;
				// Skill shop for the tank chosen in state 35; buying and selling change save slot
				// 2 (money) and the tank's skillSlots.
				Tank tank=(Tank) BattleScene.units[selectedCard];

				if (inHand) 
                {
					g.setColor(0x000000);
					g.drawRect(3, 19, 124, 23);
					g.setColor(0, 0 ,41);
					g.fillRect(5,21,121,20);
					g.drawString(GameMIDlet.shopLabels[9], (screenWidth >> 1), 4, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(GameMIDlet.shopLabels[20], 5, 115, 20);
					
                    // Icon x is 11 + offset*20, so six icons sit at 11, 31 ... 111; frame 12 + n
                    // shows item n.
                    for (offset = 0; offset < 6; offset++) //绘制单位工具图标
                    {
						icons.drawFrame(g, 11 + offset * 18 + (offset << 1), 27, 12 + offset, 0); //战术加载
                    }
				}

				if (inSlots)
                {
					g.setColor(0x000000);
					g.drawRect(3, 19, 64, 23);
					g.setColor(0, 0 ,41);
					g.fillRect(5,21,61,20);
					g.drawString(GameMIDlet.shopLabels[10], (screenWidth >> 1), 4, Graphics.TOP | Graphics.HCENTER);
					g.drawString(GameMIDlet.shopLabels[21], 5, 115, 20);
					
                    for (offset = 0; offset < 3; ++offset) {
                        // A negative slot value means empty, so no icon is drawn for it.
                        if (tank.skillSlots[offset] < 0) {
                            continue;
                        }

						icons.drawFrame(
								g, 11 + offset * 18 + (offset << 1), 27,
                                12 + tank.skillSlots[offset], 0);
                    }
                }
				
				g.setColor(0x00ff00);
				
				int mx = cursor;
				// Price and description are shown for the item under the cursor: always in hand
				// mode, but in slot mode only when that slot holds an item.
				if( inHand  || tank.skillSlots[mx] >= 0 )
				{
					if(inSlots) //在背包里面
					{
						// In slot mode the cursor indexes a slot, and mx becomes the item id
						// stored in that slot, which indexes INIT_UNIT_INFO and SKILL.
						mx =  tank.skillSlots[mx];
					}
					
					g.drawString(GameMIDlet.shopLabels[23], 72, 91, 20);	
					
					BattleScene.drawNumber(g, Tank.INIT_UNIT_INFO[mx][0], 125, 95, false,false,false);
					
					// A pending hint uses the same area, so the description is hidden while
					// feedbackState is set.
					if(feedbackState < 0)
					{
						drawTextColumn(g, Tank.SKILL[mx], 6, 51, 100, 14);
					}
					
				}
				g.drawString(GameMIDlet.shopLabels[22], 6, 91, 20);
				BattleScene.drawNumber(g, GameMIDlet.getSaveValue(2), 59, 95, false,false,false);
				
				// A hint stays for 13 frames; hintTimer reaching 13 resets it to -1.
				if(feedbackState >= 0)
				{				
					hintTimer++;
					if(hintTimer>12)
					{
						feedbackState = -1;
					}
					else
					{
						g.drawString(GameMIDlet.shopLabels[12 + feedbackState], 6, 51, 20);
					}
				}
				
                g.setColor(0x00ffff);
                // Highlight box x is 10 + cursor*20, one pixel outside the matching icon.
                if (cursor < 6)
                {
                	g.drawRect(10 + cursor * 18 + (cursor << 1), 26, 11, 11);
                }

                switch (pollKey())
                {
                // Codes 1 and 4096 (left group, key 4) move left; 2 and 16384 (right group, key 6)
                // move right. Both wrap at 5 in hand mode and at 2 in slot mode.
                case 1:
                case 4096:
                {
                    if (--cursor < 0)
                    {
                        if (inHand) cursor = 5;
                        if (inSlots) cursor = 2;
                    }

                } break;

                case 2:
                case 16384:
                {
                    cursor++;
                    if (inHand && cursor > 5) cursor = 0;
                    if (inSlots && cursor > 2) cursor = 0;

                } break;

                case 8192:
                {
					if (inSlots) 
					{
						// Selling refunds the item's full price and empties the slot; pressing on
						// an empty slot shows hint 2.
						if( tank.skillSlots[cursor] >= 0)
						{
							int IMoneyCount =GameMIDlet.getSaveValue(2);
							GameMIDlet.setSaveValue(2, IMoneyCount
                                +
                                Tank.INIT_UNIT_INFO[tank.skillSlots[cursor]][0]);
							tank.skillSlots[cursor] = -1;
						}
						else
						{
							feedbackState = 2;
                            hintTimer = 0;
						}
					} 
                    else 
					{
						int i=0;
						// Buying fills the first empty slot; with no free slot hint 1 is shown,
						// and without enough money hint 0.
						for(i = 0; i < 3; i++)
							if(tank.skillSlots[i] < 0)
								break;
									
						if(i < 3 )
						{
							int IMoneyCount = GameMIDlet.getSaveValue(2);
							// The hand cursor is the item id itself, so it indexes INIT_UNIT_INFO
							// directly.
							if(IMoneyCount >= Tank.INIT_UNIT_INFO[cursor][0])
							{
								GameMIDlet.setSaveValue(2, IMoneyCount - Tank.INIT_UNIT_INFO[cursor][0]);
								tank.skillSlots[i] = cursor;
								
							}
							else
							{
								feedbackState = 0;
					            hintTimer = 0;
							}
						}
						else
						{
							feedbackState = 1;
							hintTimer = 0;
						}
						
					}
						
                } break;
                case 262144:{
					if(inHand) //如果在战术加载背包
					{
						// Left soft key toggles between item list and slots; entering slots resets
						// the cursor to 0, while returning keeps it, which is always 0-2 and so a
						// valid item.
						inHand=false;
						inSlots=true;
						cursor = 0;
					}
					else
					{
						inSlots=false;
						inHand=true;
					}
                } break;
                    
                case 524288:
                {
                    // Right soft key goes back to unit selection.
                    cursor = 0;
					state = 35;
					resetInput();

                } break;
                }
				
			}break;
				
			case 35: //单机出战单位选择
            {
                drawPanel(g,0,0,screenWidth,screenHeight,0 );
				
				// Only the first half of the units (unitCount / 2) is listed and selectable.
				int i = BattleScene.unitCount >> 1;
				int j, center=screenWidth >> 1;
				int xSprite = center -20;
				for (j = 0; j < i; ++j)
				{
					
					// Rows are 18 pixels apart around the screen centre; with 4 units on a
					// 208-pixel screen, row 0 has yomit -2 and ypos 104 - 36 - 15 = 53.
					final int yomit = j - ( i >> 1 );
					int ypos = ((screenHeight >> 1 ) + (yomit * 18 )) - 15;
					
				    BattleScene.unitTypes[BattleScene.units[j].spriteId].draw(g, xSprite , ypos + 23 , 0, 0 , 0);
					Tank tank =	(Tank)BattleScene.units[j];
					if (cursor == j) {
							if((frameCount % 4) > 1) {
								g.setColor(0xffffff);
							} else {
								g.setColor(0x00ffff);
							}
						// The name shown is chosen by the tank's state[8], not by the row index.
						g.drawString(Tank.NAME[tank.state[8]], center, ypos +11, 20);
						} else {
							g.setColor(0x00ffff);
							g.drawString(Tank.NAME[tank.state[8]], center, ypos +11, 20);
						}
					
				}

				g.setColor(0x00ff00);

				g.drawString(GameMIDlet.tipMessages[1], 64, 10, Graphics.TOP | Graphics.HCENTER);
				g.drawString((GameMIDlet.tipMessages[2]), 64, 25, Graphics.TOP | Graphics.HCENTER);
				g.drawString(GameMIDlet.shopLabels[2], 75, 110, 20);
				g.drawString(GameMIDlet.shopLabels[15], 5, 110, 20);
				
                
                /* user input */
                switch (pollKey())
                {
                // Codes 4 and 8 move the cursor and wrap within the listed units.
                case 4:
                {
                    if (--cursor < 0)
                    {
                        cursor = i - 1;
                    }

                } break;
                
                case 8:
                {
                    if (++cursor >= i)
                    {
                        cursor = 0;
                    }

                } break;

                case 8192:
                {
					// Key 5 opens the shop for the highlighted tank with no hint showing.
					selectedCard = cursor;
					cursor = 0;
					feedbackState = -1;
                    hintTimer = 0;	
					state = 34;
					resetInput();
                    
                } break;
                
                case 262144:
                {
                    // Left soft key starts the battle with the current loadout.
                    state = 10;        
                } break;

				case 524288:
					{
						cursor = 0;
						state = 4;
						menuPage = 0;
						levelStart = 0;
					}break;
                }

            } break;

			/**帮助界面**/
            case 36:
            {
				// Help overlay: the battle is redrawn without being updated, then a 112x122 panel
				// is centred; on 176x208 it starts at x 32, y 43.
				battle.render(g);
				int x = (screenWidth - 112) / 2;
				int y = (screenHeight - 122) / 2;
             
                drawPanel(g,x,y,x + 112,y + 122, 0 );
                
                int ypos = y + 5;
                g.setColor(0x00ff00);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
                g.drawString(GameMIDlet.shopLabels[16], x + 5, ypos, 20);
                ypos += 15;
                g.drawString(GameMIDlet.objectiveNotes[level][0], x+10, ypos, 20);
                ypos += 13;
                g.drawString(GameMIDlet.objectiveNotes[level][1], x+10, ypos, 20);
                ypos += 17;
                g.drawString(GameMIDlet.shopLabels[17], x + 5, ypos, 20);
				ypos += 5;
                // Objective lines from index 2 onward are stacked 13 pixels apart below the second
                // heading.
                for (int i = 2; i < GameMIDlet.objectiveNotes[level].length; ++i)
                {
                    g.drawString(GameMIDlet.objectiveNotes[level][i], x+10, ypos + (i-1) * 13, 20);
                }
				if ((frameCount % 4) > 1) 
				{
					g.setColor(0x00ffff);
					g.drawString(GameMIDlet.shopLabels[18], screenWidth>>1, 110, Graphics.TOP | Graphics.HCENTER);
				} 
				else 
				{
					g.setColor(0xffffff);
					g.drawString(GameMIDlet.shopLabels[18], screenWidth>>1, 110, Graphics.TOP | Graphics.HCENTER);
				}
            } break;
			
			case 1000:
				drawPanel(g,0,0,screenWidth,screenHeight,0 );
				g.setColor(0x00ff00);
				g.drawString("积分上传中",(screenWidth)/2 - 20, (screenHeight)/2, 17);				
				// Draws frameCount % 10 dots, so the count cycles 0 to 9.
				for(int i = 0; i < (frameCount%10); i++) {
					g.drawString(".", (screenWidth)/2 + 20 + i * 4, (screenHeight)/2, 17);
				}
				break;
			case 1002:
				// Shows the phone form on each repaint while state stays 1002.
				midlet.showPhoneForm();
				break;
					
			case 1004:
			case 1006:
			case 1007:
				drawPanel(g,0,0,screenWidth,screenHeight,0 );
				g.setColor(0x00ff00);
                if (state == 1004) {
				    g.drawString("积分上传成功",screenWidth/2,screenHeight/2,17);
				} else if (state == 1006) {
				    g.drawString("网络故障，传输失败", screenWidth/2, screenHeight/2, 17);
				} else if (state == 1007) {
					// In state 1007 the tip text is copied into extraText, and drawScrollText
					// shows up to five wrapped lines of it from the top.
					GameMIDlet.extraText = GameMIDlet.tipMessages[6];
					drawScrollText(g, 0, 5, 10, 20, 90, 14);
				}
				if ((frameCount % 4) > 1) {
					g.setColor(0xffffff);
				} else {
					g.setColor(0x0000ff);
				}
				g.drawString(GameMIDlet.shopLabels[5], 99, 113, 20);
				// Right soft key returns every upload result screen to the main menu with entry 1
				// selected.
				if (keyCode == 524288) {
                    menuPage = 0;
					cursor = 1;
					levelStart = 1;
					state = 4;
				}
				break;
			case 1005://请输入手机号码
				// A request for a number switches to 1002, so the form opens on the next frame.
				state = 1002;
				break;

            }            
			
		} 
		catch (Exception e) 
		{
				
			System.out.println("painting error : state " + state + "   " + e);
			
		}
		painting = false;
		
	}
	
	public static final byte[] loadLevelData(int i, int n) 
    {
		// Level files are named by index, for example i = 3 gives "/res/l3.bin"; n is passed
		// through to readSectionBytes.
		String path="/res/l"+i+".bin";
		byte[] buff=GameMIDlet.readSectionBytes(path,n);
		return buff;
    }
	
	 /**绘制游戏通信对话框
          * @param x1: 对话框的X左边坐标值
          * @param y1: 对话框的Y左边坐标值
          * @param x2: 对话框的X右边坐标值
          * @param y2: 对话框的Y右边坐标值
          */
	 public static final void drawPanel(
            Graphics g, int x1, int y1, int x2, int y2, int aColorARGB)
     {
		// Resets the clip first because callers may leave a smaller one. x2 and y2 are corner
		// coordinates, not sizes; the border is a fixed light grey and the inside is filled with
		// aColorARGB.
		g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(206,207,222);
		g.drawRect(x1, y1, x2 - x1 , y2 - y1);
		g.setColor(aColorARGB);
        g.fillRect(x1 + 1, y1 + 1, x2 - x1 - 1, y2 - y1 - 1);
	 }

    /**按回车换行符分行显示文字段落
     * @param y 文字起始的y坐标 
     * @param horizontalPadding 行间距
     * @param start 开始显示的行号
     * @param lines 最多显示的行数
     */
    public final void drawWrappedLines(
            Graphics g, String text,
	        int x, int y,
	        int horizontalPadding,
	        int start, int lines )
   	{
        // Lines end at a CR character and the next line starts two characters later, which skips a
        // CR-LF pair. For "a\r\nb\r\nc" with start 1, "a" is skipped and then "b" and "c" are
        // drawn horizontalPadding pixels apart; the loop ends at the last line or when lines runs
        // out.
        int s = 0, line = 0;
        int pos;
        do
        {
            pos = text.indexOf(0x0d , s);
            if(line >= start)
            {
                if (pos == -1){
                    g.drawString(text.substring(s), x, y, 20);
                }
	            else
	            {
                    g.drawString(text.substring(s,pos), x, y, 20);
                }
                y += horizontalPadding;
	            lines--;
	            
            }
	        s = pos + 2;
	        line++;
         } while ((pos >= 0) && (lines > 0));
   	}
	    
    public final void drawTextColumn(
            Graphics g, String string,
            int x, int y,
            int width, int step)
    {
        // Wraps by pixel width: each line grows one character at a time until its measured width
        // reaches width or the text ends. The line is then drawn and the next one starts step
        // pixels lower.
        int L = string.length();
        

        for (int start = 0, end = 0, w; start < L; y += step, start = end)
        {
            for (end = start + 1, w = x; w < x + width && end < L; ++end)
                w = x + g.getFont().substringWidth(string, start, end - start);

            g.drawSubstring(string, start, end - start, x, y, 20);
        }
        
    }

    public final boolean seekLine( int n )
    {
    	// Skips n CR-LF lines of dialogText and copies line n into extraText. It returns true when
    	// the text ends before line n (extraText is left unchanged) or line n is the last line,
    	// and false when more lines follow. For example "a\r\nb" with n 1 gives extraText "b" and
    	// true.
    	int s=0,s1;
    	for( int i =0;i < n ; i++)
    	{
    		if( (s1 = GameMIDlet.dialogText.indexOf('\r', s))== -1)
    			return true;
    		s = s1 + 2;
    	}
    	
    	if ((s1 = GameMIDlet.dialogText.indexOf('\r', s)) == -1 ){
    		GameMIDlet.extraText = GameMIDlet.dialogText.substring(s);
    	}
    	else 
    		GameMIDlet.extraText = GameMIDlet.dialogText.substring(s ,s1);
    	if(s1 < 0)
    		return true;
    	return false;
    }
    
    public final boolean drawScrollText(Graphics g, int start, int lines,
            int x, int y,
            int width, int step)
    {
        // Wraps extraText the same way as drawTextColumn, skips the first start wrapped lines and
        // draws at most lines more. It returns true only when the whole text was consumed.
        int line = 0, start1 = 0, length = GameMIDlet.extraText.length();
        for (int end, w; start1 < length && lines > 0; start1 = end)
        {
            
            for (end = start1 + 1, w = x; w < x + width && end < length; ++end)
                w = x + g.getFont().substringWidth(
                        GameMIDlet.extraText, start1, end - start1);

            if (++line > start)
            {
                g.drawSubstring(GameMIDlet.extraText, start1, end - start1, x, y, 20);
                y += step;
                lines--;
            }
        }
        if(start1 >= length)
        return true;
        else
        return false;
    }


    public final boolean isSinglePlayer()
    {
        return (playerMode == 0);
    }

    public final void settleScore()
    {
        // Only single-player games are settled.
        if (isSinglePlayer())
        {
            int chapter = level, stage;
            Tank tank;
			
            for (int i = 0; i < BattleScene.unitCount; ++i) //结算各单位奖励
            {
                // Only units whose unitState[1] entry is 0 get their rewards.
                if (BattleScene.unitState[1][i] == 0) 
	            {
					tank = (Tank) BattleScene.units[i];
					tank.grantRewards();
                }
            }
			
			// Level money goes into save slot 2 before the bonus below reads it.
			GameMIDlet.setSaveValue(2, GameMIDlet.getSaveValue(2) + rewards[chapter]);

            // Before the last level the stored chapter is the next level; on the last level it
            // stays and stage 1 adds a bonus of one point per 100 money.
            if (level < levelCount - 1 )
            {
                stage = 0;
                chapter++;
            }
            else
            {	
				stage = 1;
            }

            // Points added are scoreCap minus distance plus score; for example 3000 + 2000 gives
            // 5000. A sum above scoreCap gives a negative delta and lowers the total.
            int score = Tank.totalDistance + Tank.score;
            int delta = GameCanvas.scoreCap - score;

            if (stage > 0)
            {
				delta += GameMIDlet.getSaveValue(2) / 100;
            }

			// Slot 6 holds the running total and slot 10 the best total; both are written before
			// the record is saved.
			score = GameMIDlet.getSaveValue(6) + delta;
			GameMIDlet.setSaveValue(6, score);
			if (score > GameMIDlet.getSaveValue(10)) {
				GameMIDlet.setSaveValue(10, score);
			}
			GameMIDlet.setSaveValue(0, chapter);   //chapter表示下一关

			// 保存
			GameMIDlet.saveRecord(1);
        }
    }

    public final void run()
    {
        try
        {
            long t1 = System.currentTimeMillis();
            while (thread != null)
            {
                if (running && painting == false)
                {
                    // Sleeps two thirds of the remaining frame time; with 20 ms elapsed it sleeps
                    // (80 - 20) * 2 / 3 = 40 ms, then asks for a repaint. An exception ends the
                    // loop without a message.
                    long t2 = System.currentTimeMillis() - t1;
                    if (t2 < frameDelay)
                    {
                        Thread.sleep((frameDelay - t2) * 2 / 3);
                    }

                    repaint();
                    t1 = System.currentTimeMillis();
                }
            }            
		} 
        catch(Exception e) {}
        
    }
    
    protected final void resetInput()
    {
        // Empties the ring buffer and clears the held key, so no earlier press carries into the
        // next screen.
        keyHead = keyTail = keyCode = 0;
    }

    protected final void pushKey(int keyCode)
    {
        keyBuffer[keyHead] = keyCode;
        keyHead++;
        if (keyHead >= keyBufferSize)
        {
            keyHead = 0;
        }

        // On overflow the oldest unread key is dropped by advancing the read index.
        if (keyHead == keyTail) /* buffer is full */
        {
            keyTail++;
            if (keyTail >= keyBufferSize)
            {
            	keyTail = 0;
            }
        }
    }

    protected final int pollKey()
    {
        // Returns 0 when nothing is buffered, which no switch over pollKey handles, so it acts as
        // no key.
        if (keyHead == keyTail) /* buffer is empty */
        {
            return 0;
        }
        else
        {
            int key = keyBuffer[keyTail];
            keyTail++;
            if (keyTail == keyBufferSize)
            {
            	keyTail = 0;
            }
            return key;
        }
    }
    
    /** 将设备键码转换为内部按键位标志 */
    private int mapKey(int internalKeyCode)
    {
        // Device key codes become single-bit flags. -7 and -6 are the right and left soft keys, as
        // keyPressed uses them. The groups (-1, 1), (-2, 6), (-3, 2) and (-4, 5) become 4, 8, 1
        // and 2, which the menus use as up, down, left and right. Each number key gets its own bit
        // from 256 to 131072, and unknown codes give 0.
        switch (internalKeyCode)
        {
        case -7: return 524288;
        case -6: return 262144;
        case -5: return 16;
        case -4:
        case 5: return 2;
        case -3:
        case 2: return 1;
        case -2:
        case 6: return 8;
        case -1:
        case 1: return 4;

        case KEY_POUND: return 64;
		case KEY_STAR: return 128;

        case KEY_NUM0: return 256;    
        case KEY_NUM1: return 512;    
        case KEY_NUM2: return 1024;    
        case KEY_NUM3: return 2048;    
        case KEY_NUM4: return 4096;    
        case KEY_NUM5: return 8192;    
        case KEY_NUM6: return 16384;    
        case KEY_NUM7: return 32768;    
        case KEY_NUM8: return 65536;
        case KEY_NUM9: return 131072; 
        default:
        }
        return 0;
    }
    

    public final void keyPressed(final int keyCode)
    {    	
		
		// Left soft key during battle (unless BattleScene.phase is 11) goes straight to the main
		// menu and returns early, so the key is not buffered.
		if( -6 == keyCode ) //左软键：返回主菜单
		{
			if(state == 10 && BattleScene.phase != 11)
			{
				resetInput();
				cursor = 0;
				menuPage = 0;
				levelStart = 0;
				state = 4;
				return;
			}
		}
        else if (-7 == keyCode)//右软键：暂停并显示帮助
        {
        	// Right soft key pauses single-player battle into help state 36. Pressing it again
        	// adds the paused milliseconds to turnStartTime so the turn clock skips the pause; for
        	// example a 5000 ms pause moves it forward by 5000.
        	if( ( state == 10 )&& (isSinglePlayer()) )
        	{
        		lastPressTime = System.currentTimeMillis();
        		state = 36;
        	}
        	else if( state == 36 )
        	{
        		lastPressTime = System.currentTimeMillis() - lastPressTime;
        		BattleScene.turnStartTime += lastPressTime;
				state = 10;
			}
        }
        
        // Every other press, including the right soft key, is both held in keyCode and queued for
        // pollKey.
        this.keyCode = mapKey(keyCode);
		pushKey(GameCanvas.this.keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        // Only the held key is cleared; a press already queued in the buffer is still delivered.
        this.keyCode = 0;
    }

    public final void hideNotify()
    {
        // Losing the screen during battle drops back to the main menu with input cleared; other
        // states are left as they are.
        if (state == 10)
        {
            cursor = 0;
            levelStart = 0;
            menuPage = 0;
            resetInput();
            state = 4;
        }
    }
}
