/*
 * Models every entity of the game world in one class and picks behaviour by typeId: the player
 * (1), enemies (100 to 110), grenades, explosions, pickups, triggers, zones, doors, exits,
 * proximity mines and the aiming cursor. Static arrays split actors into four groups: an active
 * set that overlaps the view, an offscreen set, a pending set of removed actors counting down, and
 * up to 20 short-lived effects. buildLists fills these from actorsById. Each tick, updateActors
 * moves actors between the sets and calls update, and drawActors sorts and draws whatever is
 * visible. update runs either the player's input-driven state machine or the enemy AI, which
 * patrols route points, reacts to noise and sight, and walks A* paths from findPath; findPath
 * needs initPathfinder to have run first. Positions, deltas and boxes are 24.8 fixed point, that
 * is, pixels times 256.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

	/**
	 * Palette index set on the sprite right before each draw call for this actor.
	 */
	public int palette = 0;

	/**
	 * World position as x, y in 24.8 fixed point. The constructors that take pixel coordinates
	 * shift them left by 8; the six-argument constructor stores its arguments unchanged.
	 */
	public int[] position = new int[2];

	/**
	 * Flat list of x, y pixel pairs, pathPointCount pairs long. The respawning wanderer picks its
	 * targets from this list, and the leftmost and lowest entries bound its spawn spot.
	 */
	public static short[] pathPoints;
	public static int pathPointCount = 0;
	/**
	 * Position at the last bounds computation; updateBounds returns early while the position still
	 * equals it.
	 */
	private int lastX;
	private int lastY;
	/**
	 * Pixel x, y offset pairs that placeCursor reads at index direction << 1 and the index after
	 * it, so directions 0 to 7 use the first sixteen entries.
	 */
	private static byte[] dirOffsets = {
		0,
		-26,
		8,
		-25,
		10,
		-21,
		8,
		-14,
		-4,
		-13,
		-9,
		-13,
		-11,
		-21,
		-7,
		-25,
		0
	};
	/**
	 * Pixel x, y pairs for directions 0 to 4. throwGrenade reads only the x entry of each pair and
	 * maps directions 5 to 7 onto 8 minus the direction.
	 */
	private static byte[] spawnOffsets = {
		6,
		-33,
		9,
		-24,
		7,
		-21,
		4,
		-23,
		-11,
		-28
	};
	private static int visibleCapacity = 50;
	/**
	 * Scratch array for drawActors, with visibleCapacity slots allocated in initLists; each slot
	 * is set back to null right after it is drawn.
	 */
	private static Actor[] visibleList;
	private static int visibleCount;
	/**
	 * Removed actors whose timer counts down in updateActors. triggerActor appends to it, and
	 * buildLists allocates it with 50 entries.
	 */
	public static int pendingCount;
	public static Actor[] pendingList;
	/**
	 * Actors outside the view that may come back. buildLists sizes it to the number of candidates,
	 * and updateActors swaps entries between it and activeActors.
	 */
	private static int offscreenCount;
	private static Actor[] offscreenList;
	/**
	 * Counts ticks while forceUpdate is set; when it reaches 6, both are cleared.
	 */
	private static int forceUpdateTicks = 0;
	/**
	 * Level actors indexed by their id. A slot becomes null when its actor dies with health 0, and
	 * updateWanderer writes its respawned actor back into its slot.
	 */
	public static Actor[] actorsById;
	public static int activeCount;
	/**
	 * Actors overlapping the view, in no particular order. Removal copies the last entry into the
	 * freed slot and shrinks activeCount.
	 */
	public static Actor[] activeActors = new Actor[100];
	/**
	 * Twenty slots, created on first use by addEffect, for grenades, explosions, impacts, trails
	 * and the reload marker. updateActors nulls a slot once its actor is no longer alive.
	 */
	private static Actor[] effectList;
	/**
	 * The actor that triggers, zones, pickups, doors and exits test their boxes against.
	 */
	public static Actor focusActor;
	/**
	 * Drawn and updated only while GameWorld.overlayTimer is positive.
	 */
	public static Actor overlayActor;
	private static boolean pendingReset = false;
	public int id;
	/**
	 * Current animation, the frame within it, and the ticks spent on that frame. draw, animate and
	 * updateBounds treat a negative frameTick as a mode that draws a whole animation or a single
	 * module instead of one frame.
	 */
	private int animIndex;
	private int frameIndex;
	private int frameTick;
	/**
	 * Base animation last passed to setDirectionalAnim, after the carry offset and before the
	 * facing is added. Enemy state 2 uses it to replay the same pose after turning.
	 */
	private int baseAnim;
	/**
	 * Makes animate stop on the last frame instead of wrapping to frame 0.
	 */
	private boolean holdLastFrame;
	/**
	 * Set by animate when the frame index runs past the end; cleared by setAnim when a new
	 * animation starts.
	 */
	private boolean animDone = true;
	/**
	 * Facing, 0 to 7 clockwise from up: 0 up, 2 right, 4 down, 6 left, and the odd values are the
	 * diagonals between them, as offsetX and offsetY show. Sprites hold facings 0 to 4, and 5 to 7
	 * are drawn mirrored.
	 */
	public int direction;
	private Sprite sprite;
	/**
	 * Has two roles. It is the draw layer that drawActors sorts by, set by updateLayer or the
	 * layer constructor. For actors in pendingList it is the number of ticks left before they may
	 * be dropped.
	 */
	private int timer;
	/**
	 * Sprite set index passed to GameWorld.getSprite. It also decides whether other actors collide
	 * with this one and how much priority its noises get.
	 */
	private int kind;
	/**
	 * Bit field. 1 mirrors the sprite; 4 is set by buildLists on non-player actors below 100; 8
	 * keeps the actor active inside cameraBox rather than viewRect; 16 marks an enemy in cover;
	 * 1024 freezes enemy AI; 131072 skips update logic; 0x800000 hides the actor from drawing.
	 */
	int flags;
	/**
	 * World box minX, minY, maxX, maxY in fixed point, rebuilt by updateBounds from the sprite
	 * frame or from a per-type size.
	 */
	int[] bounds;
	/**
	 * Movement per tick in fixed point, set from the facing by setSpeed or by AI steps, and
	 * applied by moveWithCollision.
	 */
	int deltaX;
	int deltaY;
	/**
	 * Step length in fixed point used by setSpeed. stop halves it, so repeated stops decay it
	 * towards 0.
	 */
	private int moveSpeed;
	/**
	 * State-machine value. The player uses 128 and above, enemies 1 to 12, typeId 45 uses 0 to 2,
	 * and grenades use 3 in flight and 0 on the ground.
	 */
	int state;
	/**
	 * Hit points. The marker and layer constructors set -1, and 0 means dead.
	 */
	public int health;
	private int maxHealth;
	/**
	 * For a grenade, its thrower; for a follower, its leader; on the player, the door currently
	 * touched.
	 */
	private Actor owner;
	/**
	 * Behaviour selector, read from data[0] and narrowed to a signed byte.
	 */
	int typeId;
	/**
	 * Bits 1 and 2 make the actor a candidate for the player's auto-aim; bit 4 is set on the
	 * player.
	 */
	private byte behaviorFlags;
	/**
	 * Flips the result of isHostile.
	 */
	private boolean neutral;
	/**
	 * Makes buildLists add flag 8, so the actor stays active across the larger cameraBox.
	 */
	private boolean persistent;
	/**
	 * Actors that stop being alive leave activeActors; those that also have health 0 are dropped
	 * from actorsById.
	 */
	public boolean alive;
	/**
	 * Set when damage lands. The player, enemies and typeId 45 react on their next update, and the
	 * non-player update path clears it.
	 */
	public boolean dirty;
	/**
	 * Level data after the five common header entries, or the whole data array when it has five
	 * entries or fewer.
	 */
	private int[] config;
	private static int noiseDuration = 2;
	/**
	 * The latest noise: its source, a copy of the source's position, and the ticks it stays
	 * audible. Enemies investigate while noiseTicks is positive.
	 */
	public static Actor noiseSource = null;
	public static int[] noisePosition = new int[2];
	public static int noiseTicks;
	/**
	 * Pixel box minX, minY, maxX, maxY around the position, used as the feet hitbox of the player,
	 * enemies and typeId 9.
	 */
	private static int[] hitBoxOffsets = {
		-3,
		-3,
		3,
		0
	};
	/**
	 * Pixel box of an explosion, 24 by 24, centred on its position.
	 */
	private static int[] blastBoxOffsets = {
		-12,
		-12,
		12,
		12
	};
	/**
	 * Per-actor box that getHitBox fills and returns, so a second call on the same actor
	 * overwrites the first result.
	 */
	private int[] scratchBox = new int[4];
	/**
	 * Patrol points built by makeRoutePoint: [0] and [1] are the position in fixed point, and [2]
	 * to [5] are step values. Enemies index into this array through their routeSlots.
	 */
	public static int[][] routePoints;
	private static int[][] wanderOffsets;
	/**
	 * Shared vector for line traces and impact points. traceLine writes pixels into it, and
	 * callers shift them back to fixed point.
	 */
	private static int[] scratchPoint;
	/**
	 * Grenade flight data: [0] progress from 0 to 100, [1] and [2] the start, [3] and [4] the
	 * target, both in fixed point, and [5] how much the fuse advances per tick after landing.
	 */
	private int[] tweenData;
	/**
	 * The last ten trail actors left by explosions, oldest at index 0; pushing a new one
	 * deactivates the oldest.
	 */
	private static Actor[] trailActors;
	/**
	 * Objective point in pixels that drawIndicator points at; -1 hides the arrow.
	 */
	static int indicatorX;
	static int indicatorY;
	/**
	 * Actor id whose death, detected in damage, ends the follow lock and enables pendingActorId.
	 */
	private static int watchedId;
	/**
	 * Camera origin in pixels, taken when a zone starts the follow lock. moveWithCollision keeps
	 * the player inside the screen rectangle measured from it.
	 */
	public static int lockMinX;
	public static int lockMinY;
	/**
	 * Set by a one-shot zone; updateActors clears it after 6 ticks.
	 */
	static boolean forceUpdate;
	/**
	 * Actor id enabled when watchedId dies, or -1 for none.
	 */
	private static int pendingActorId;
	/**
	 * One row per weapon type: type 0 is the player's gun, 2 grenades and 4 enemies. Columns by
	 * use: 0 minimum frames between shots, 1 damage, 2 clip size, 3 total ammo, 4 range in fixed
	 * point, 5 cost per shot in the toFixed scale, 6 reload wait in calls, and 7 copied into enemy
	 * attributes[10].
	 */
	private static int[][] weaponStats;
	/**
	 * Enemy AI memory, 21 ints. [0] and [1] hold a saved position, so the array itself can serve
	 * as a target point. [2] chase attempts; [3] wait ticks; [4] ticks in combat; [5] behaviour
	 * flags, with the home facing in the low byte; [6] combat bits; [7] target id; [8] sight
	 * range; [9] alert icon; [12] and [13] route slot and step; [14] frame a wait began; [15] seen
	 * id; [16] and [17] route direction toggles. Explosions keep their damage in [0].
	 */
	private int[] attributes = null;
	/**
	 * On the cursor, these three fields plus maxHealth form a pulsing colour: healthColor moves by
	 * colorStep between colorFrom and maxHealth. On the player, colorStep is 100 with a target and
	 * 0 without, and updateCursor uses it as the cap for scrollOffset.
	 */
	private int healthColor;
	private int colorFrom;
	private int colorStep;
	private static int cachedId;
	/**
	 * Pathfinder grid size in tiles and the tile size in pixels, set by initPathfinder.
	 */
	private static int mapWidth;
	private static int mapHeight;
	private static int tileWidth;
	private static int tileHeight;
	/**
	 * Byte marks for this search's closed and open tiles in visitGrid, so the grid needs no
	 * clearing between searches.
	 */
	private static int visitMark;
	private static int openMark;
	/**
	 * One flag byte per tile, row-major with mapWidth tiles per row; flag 8 blocks pathing.
	 */
	private static byte[] tileData;
	/**
	 * 1-based binary min-heap of node ids, ordered by openPriority. Node ids index openX, openY,
	 * openPriority and heuristic, and the 102 slots cap a search at 101 new nodes.
	 */
	private static short[] openHeap;
	/**
	 * Per-tile closed or open mark. parentX and parentY hold each tile's predecessor, and costGrid
	 * holds its cost from the start.
	 */
	private static byte[][] visitGrid;
	private static short[] openX;
	private static short[] openY;
	private static short[][] parentX;
	private static short[][] parentY;
	private static short[] openPriority;
	private static short[][] costGrid;
	private static short[] heuristic;
	/**
	 * Path built by findPath before it is handed over to lastPath.
	 */
	private static int[] foundPath;
	/**
	 * Path-walking state: [0] current segment, where -1 means starting from the start position;
	 * [1] distance already covered in that segment; [2] steps taken; [3] and [4] the start and [5]
	 * and [6] the goal, in fixed point.
	 */
	private int[] pathState = null;
	/**
	 * Tile x, y pairs of the last path, from the first tile after the start up to the goal tile.
	 */
	private int[] lastPath = null;
	/**
	 * Fixed-point offset from owner to follower: 10 pixels right and 40 up.
	 */
	private static int followOffsetX;
	private static int followOffsetY;
	private static int spareOffset;
	/**
	 * [0] is the health restored by a pickup; [1] is regeneration per tick.
	 */
	private static int[] healAmounts;
	/**
	 * Fixed-point extents (left, up, right, down) for setBoxOffsets: small for typeIds 22 and 25,
	 * medium for 44, and zero for typeId 36.
	 */
	private static int[] boxOffsetsSmall;
	private static int[] boxOffsetsMedium;
	private static int[] boxOffsetsZero;
	/**
	 * wanderers[0] is an enemy that updateWanderer respawns just off-screen. wandererDead,
	 * wandererTimer and wandererSpawnPending track its death, and updateActors gives it extra
	 * updates on the tick it dies.
	 */
	public static Actor[] wanderers;
	private static boolean[] wandererDead;
	public static int wandererCount;
	private static int wandererTimer;
	/**
	 * Screen edge the wanderer entered from; setAiState 12 uses it to choose which path points to
	 * consider.
	 */
	private static byte wanderDirection;
	private static boolean wandererSpawnPending;
	private static boolean resetFlag;
	/**
	 * Effect shown above the player during a reload; null when no reload is shown.
	 */
	static Actor reloadMarker;
	private static int resetCounter;
	/**
	 * Bit 1: standing on an exit. Bits 2 and 8: touching a door. Bit 4: read by the player's
	 * action key.
	 */
	private static int interactionFlags;
	private static Actor currentExit;
	/**
	 * Static aim marker (typeId 51) and a second marker shown where a blocked throw will land;
	 * both are rebuilt whenever a player is constructed.
	 */
	static Actor cursor;
	static Actor targetCursor;
	private static int scrollOffset;
	/**
	 * cursorVisible gates drawing of the marker, aimMode is the grenade-aim toggle, and aimBlocked
	 * means the throw line hits a wall.
	 */
	static boolean cursorVisible;
	static boolean aimMode;
	static boolean aimBlocked;
	/**
	 * Extra cursor speed. It grows by 256 per tick, up to 2304, while a key is held in one
	 * direction, and resets when the direction reverses.
	 */
	private static int accelX;
	private static int accelY;
	/**
	 * Interaction actor in range of the player, set by updateInteraction; kind 202 actors are
	 * drawn only while they are this one.
	 */
	private static Actor interactionTarget;
	private static int idleCounter;
	private static int[] scratchPair;
	private boolean walking;
	/**
	 * Fixed-point speed for the dash between cover spots, computed by tryDash.
	 */
	private static int stepSpeed;
	/**
	 * Ticks since the player was last hit; regeneration starts once it passes 30.
	 */
	private static int ticksSinceHit;
	/**
	 * Health caps; heal clamps to index 1.
	 */
	static final int[] healthCaps;
	/**
	 * Stat blocks from createStats: [0] weapon row, [1] clip ammo, [2] total ammo, [3] clip-empty
	 * flag, [4] out-of-ammo flag, [5] frame of the last shot, [6] reload wait counter, and [7] and
	 * [8] spent clip and spent total in the toFixed scale.
	 */
	public int[] attackStats;
	public int[] grenadeStats;
	public static Actor player;
	/**
	 * inputDirection is the direction last chosen by input. pendingAction is the action
	 * handleAction applies next: 0 none, 2 move, 3 fire, 4 toggle aim, 5 leave cover over the
	 * wall, 6 hold facing, 7 exit, 10 dash.
	 */
	private static byte inputDirection;
	private static int pendingAction;
	/**
	 * Ticks of cursor recoil left while the player is in the hit state.
	 */
	private static int recoilTicks;
	/**
	 * Ticks spent moving; isMoving and findWall use it to tell walking from standing.
	 */
	static int moveTicks;
	private static int reloadTicks;
	private static Actor currentTarget;
	/**
	 * Side of the wall the player hugs in cover; inCover and coverDirection belong with it.
	 */
	static int coverSide;
	public static boolean inCover;
	private static int coverDirection;
	private static int inputDelay;
	/**
	 * Key mask for each direction 0 to 7, checked by the player's movement input.
	 */
	private static int[] directionMasks;
	public static int actionCounter;
	static final int[] cameraOffsets;
	/**
	 * Hitbox probe and the pixel reach tested by tryDash.
	 */
	private static int[] probeBox;
	private static int probeDistance;
	/**
	 * Close action chosen for strike: 0 shot, 1 used by state 145, 2 grab, 3 melee hit.
	 */
	private static int attackMode;
	/**
	 * Enemy held during grab state 146.
	 */
	private static Actor grabTarget;
	/**
	 * Key masks injected when forcedKey is 0 or more; forcedKey -2 ignores input, and -1 reads it
	 * normally.
	 */
	private static int[] keyMasks;
	private static int forcedKey;
	private static Actor reservedActor;
	/**
	 * carrying means the player holds the hideout object with id carriedId; carryAnimOffset shifts
	 * the player's animations while carrying.
	 */
	public static boolean carrying;
	public static int carriedId;
	private static int carryAnimOffset;
	/**
	 * Together with stage 0 and fewer than two objectives done, this turns on tutorial rules:
	 * shots cost no ammo, player damage is fixed at 10, shots at enemies miss unless the shooter
	 * is near a wanderer, and a separate fire animation and sound are used.
	 */
	public static boolean tutorialActive;
	/**
	 * Enemy weapon block from createStats(4).
	 */
	private int[] combatStats = null;
	/**
	 * Indexes into routePoints for the enemy's two route slots, taken from config[3]; -1 means
	 * none.
	 */
	private short[] routeSlots = new short[2];
	/**
	 * Ticks of heightened alert, set to 100 on spotting the player or hearing a noise. Above 50 it
	 * widens enemy sight, and at 0 or below an unalerted enemy dies from any hit.
	 */
	static int alertTimer;
	/**
	 * Destination for the next findPath call made by setAiState.
	 */
	private int[] targetPosition;

	static {
		wanderOffsets = new int[][]{{0, 0}, {0, -28}};
		scratchPoint = new int[2];
		trailActors = new Actor[10];
		indicatorX = -1;
		indicatorY = -1;
		watchedId = -1;
		forceUpdate = false;
		pendingActorId = -1;
		weaponStats = new int[][]{{1, 30, 99, 990000, 18432, 256, 10, 20}, {0, 30, 9990, 99900, 20480, 204, 0, 60},
				{1, 800, 999, 999, 20480, 256, 0, 100}, {0, 70, 9999, 99900, 16384, 204, 10, 40},
				{1, 20, 30, 99990, 18432, 204, 18, 20}};
		cachedId = -1;
		tileData = null;
		openHeap = null;
		visitGrid = null;
		openX = null;
		openY = null;
		parentX = null;
		parentY = null;
		openPriority = null;
		costGrid = null;
		heuristic = null;
		foundPath = null;
		followOffsetX = 2560;
		followOffsetY = -10240;
		spareOffset = -2560;
		healAmounts = new int[]{30, 20, 2, 0};
		boxOffsetsSmall = new int[]{1280, 2816, 1280, 768};
		boxOffsetsMedium = new int[]{2304, 2816, 2816, 1536};
		boxOffsetsZero = new int[]{0, 0, 0, 0};
		wanderers = new Actor[2];
		wandererDead = new boolean[2];
		wandererCount = 0;
		wandererTimer = 0;
		wandererSpawnPending = false;
		interactionFlags = 0;
		scratchPair = new int[2];
		ticksSinceHit = 0;
		healthCaps = new int[]{1000, 900, 250, 500};
		player = null;
		directionMasks = new int[]{1028, 8, 8256, 512, 2304, 128, 4112, 2};
		cameraOffsets = new int[]{-64, -71, -38, -61, -64, -30, -89, -61};
		probeBox = new int[4];
		keyMasks = new int[]{1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512};
		carrying = false;
		carriedId = -1;
		carryAnimOffset = 63;
		tutorialActive = true;
	}

	/**
	 * Shifts x by dist along direction dir. Straight right or left moves the full distance;
	 * diagonals move 7/10 of it, close to the cosine of 45 degrees; up and down leave x unchanged.
	 * Example: dir 1, dist 2560 adds 1792 to x.
	 */
	private static int offsetX(int x, int dir, int dist) {
		if (dir != 1 && dir != 3) {
			if (dir == 2) {
				x += dist;
			} else if (dir != 7 && dir != 5) {
				if (dir == 6) {
					x -= dist;
				}
			} else {
				x -= dist * 7 / 10;
			}
		} else {
			x += dist * 7 / 10;
		}
		return x;
	}

	/**
	 * Same as offsetX for y, with 0 moving up and 4 moving down; dir 5, dist 1000 adds 700.
	 */
	private static int offsetY(int y, int dir, int dist) {
		if (dir != 7 && dir != 1) {
			if (dir == 0) {
				y -= dist;
			} else if (dir != 3 && dir != 5) {
				if (dir == 4) {
					y += dist;
				}
			} else {
				y += dist * 7 / 10;
			}
		} else {
			y -= dist * 7 / 10;
		}
		return y;
	}

	/**
	 * Takes an actor out of play but keeps it drawable. It marks the actor dead with health 0,
	 * stores delay in timer for the pending countdown, freezes its bounds at the current frame,
	 * and appends it to pendingList. A delay of -1, as used by buildLists and updateActors, never
	 * counts down. With drawIntoView and a valid GameWorld view, it also resets the view cell and
	 * calls updateView with the actor.
	 */
	private static void triggerActor(int index, int delay, int unused, boolean drawIntoView) {
		if (actorsById[index] != null) {
			Actor actor = actorsById[index];
			actor.alive = false;
			actor.health = 0;
			actor.timer = delay;
			actor.moveSpeed = -1;
			actor.dirty = true;
			// Bounds come from the sprite frame relative to the origin and are then moved by the
			// position.
			actor.sprite.getFrameBounds(actor.bounds, actor.animIndex, actor.frameIndex, 0, 0, actor.flags, 0, 0);
			actor.bounds[0] = actor.bounds[0] + actor.position[0];
			actor.bounds[1] = actor.bounds[1] + actor.position[1];
			actor.bounds[2] = actor.bounds[2] + actor.position[0];
			actor.bounds[3] = actor.bounds[3] + actor.position[1];
			pendingList[pendingCount++] = actor;
			if (drawIntoView && GameWorld.viewCol >= 0) {
				int x = GameWorld.drawnX;
				int y = GameWorld.drawnY;
				if (x >= 0 && y >= 0) {
					GameWorld.viewCol = -1;
					GameWorld.viewRow = -1;
					GameWorld.updateView(x, y, actor);
				}
			}
		}
	}

	/**
	 * Fresh active, trail and visible arrays for a new level, and no pending noise.
	 */
	static void initLists() {
		activeActors = new Actor[100];
		trailActors = new Actor[10];
		visibleList = new Actor[visibleCapacity];
		activeCount = 0;
		noiseSource = null;
		noiseTicks = 0;
	}

	/**
	 * Drops all static actor arrays and references so the level can be freed; initLists and
	 * buildLists must run again before the next update.
	 */
	static void releaseLists() {
		player = null;
		focusActor = null;
		activeActors = null;
		trailActors = null;
		visibleList = null;
		effectList = null;
		actorsById = null;
		focusActor = null;
		pendingList = null;
		offscreenList = null;
		overlayActor = null;
	}

	/**
	 * Collects every drawable actor that overlaps viewRect: scripted actors from slot 149 down
	 * while a script runs, active actors without the hidden flag, and living effects. An exchange
	 * sort orders them by timer (the layer) and then by y, so lower actors are drawn later and
	 * cover those above them. Example: two layer-0 actors at y 100 and 120 draw the y 100 one
	 * first. The overlay actor is drawn last while its timer runs.
	 */
	public static void drawActors(Graphics graphics, int cameraX, int cameraY) {
		visibleCount = 0;
		if (GameWorld.scriptActive) {
			for (int k = 149; k >= 0; k--) {
				if (GameWorld.scriptActors[k] != null && overlaps(GameWorld.scriptActors[k], GameWorld.viewRect)) {
					visibleList[visibleCount++] = GameWorld.scriptActors[k];
				}
			}
		}
		for (int k = 0; k < activeCount; k++) {
			if ((activeActors[k].flags & 0x800000) == 0 && overlaps(activeActors[k], GameWorld.viewRect)) {
				visibleList[visibleCount++] = activeActors[k];
			}
		}
		if (effectList != null) {
			for (int k = 0; k < effectList.length; k++) {
				if (effectList[k] != null && effectList[k].alive && overlaps(effectList[k], GameWorld.viewRect)) {
					visibleList[visibleCount++] = effectList[k];
				}
			}
		}
		// sort by layer, then by vertical position
		for (int k = 0; k < visibleCount - 1; k++) {
			for (int n = k + 1; n < visibleCount; n++) {
				if (visibleList[k].timer > visibleList[n].timer
						|| visibleList[k].timer == visibleList[n].timer && visibleList[k].position[1] > visibleList[n].position[1]) {
					Actor swap = visibleList[k];
					visibleList[k] = visibleList[n];
					visibleList[n] = swap;
				}
			}
		}
		for (int k = 0; k < visibleCount; k++) {
			visibleList[k].draw(graphics, cameraX, cameraY);
			visibleList[k] = null;
		}
		if (GameWorld.overlayTimer > 0) {
			overlayActor.draw(graphics, cameraX, cameraY);
		}
	}

	/**
	 * Chooses the draw layer stored in timer from kind and animation. Kind 1 takes config[6] when
	 * it has config. Kind 2 keeps its old layer unless it is on animation 3. Kinds 3 and 5 sit in
	 * front on one animation and behind on any other. Kind 8 is always behind, and the rest use 0.
	 */
	private void updateLayer() {
		switch (kind) {
			case 0:
				timer = 0;
				return;
			case 1:
				if (config != null) {
					timer = config[6];
					return;
				}
				timer = 0;
				return;
			case 2:
				if (animIndex == 3) {
					break;
				}
				return;
			case 3:
				if (animIndex == 0) {
					timer = 1;
					return;
				}
				timer = -1;
				return;
			case 5:
				if (animIndex == 8) {
					timer = 2;
					return;
				}
				timer = -1;
				return;
			case 8:
				timer = -1;
				return;
			default:
				break;
		}
		timer = 0;
	}

	/**
	 * Rebuilds the lists from actorsById at level start. A first pass counts actors that are dead
	 * or have a non-zero typeId, so offscreenList can be sized exactly. A second pass sends living
	 * typeId 0 actors straight to pendingList and puts every other actor in offscreenList with
	 * fresh bounds. activeActors stays empty until updateActors moves actors in.
	 */
	public static void buildLists() {
		pendingCount = 0;
		offscreenCount = 0;
		for (int k = 0; k < actorsById.length; k++) {
			if (actorsById[k] != null && (!actorsById[k].alive || 0 != actorsById[k].typeId)) {
				offscreenCount++;
			}
		}
		pendingList = new Actor[50];
		offscreenList = new Actor[offscreenCount];
		int count = 0;
		for (int k = 0; k < actorsById.length; k++) {
			if (actorsById[k] != null) {
				if (actorsById[k].alive && 0 == actorsById[k].typeId) {
					triggerActor(actorsById[k].id, -1, -1, false);
				} else {
					actorsById[k].updateBounds();
					offscreenList[count++] = actorsById[k];
					// Flag 8 makes the actor use cameraBox for activity. It goes to persistent
					// actors and to enemies 100 or 109 whose config[1] ends in the digit 1.
					if (actorsById[k].persistent || (actorsById[k].typeId == 100 || actorsById[k].typeId == 109)
							&& actorsById[k].config[1] % 10 == 1) {
						actorsById[k].flags |= 8;
					}
					// Flag 4 marks every non-player actor with a typeId below 100.
					if (actorsById[k].typeId < 100 && actorsById[k].typeId != 1) {
						actorsById[k].flags |= 4;
					}
				}
			}
		}
	}

	/**
	 * One tick of actor management. First, the active list drops actors that left their activity
	 * box or stopped being alive; the index is not advanced after a swap-removal, so the entry
	 * moved into the slot is checked too. Then offscreen actors that entered their box move to
	 * active, so they are updated in this same tick. Unless actors are frozen, effects, active
	 * actors, pending timers and the overlay are then updated.
	 */
	public static void updateActors() {
		if (forceUpdate && ++forceUpdateTicks >= 6) {
			forceUpdate = false;
			forceUpdateTicks = 0;
		}
		int activeIndex = 0;
		while (activeIndex < activeCount) {
			Actor actor = activeActors[activeIndex];
			if (actor.alive) {
				boolean inside;
				if ((actor.flags & 8) != 0) {
					inside = overlaps(actor, GameWorld.cameraBox);
				} else {
					inside = overlaps(actor, GameWorld.viewRect);
				}
				if (!inside) {
					offscreenList[offscreenCount++] = actor;
					activeCount--;
					activeActors[activeIndex] = activeActors[activeCount];
					continue;
				}
				activeIndex++;
				continue;
			}
			// A dead actor with health 0 is gone for good; otherwise it waits offscreen and can be
			// re-enabled.
			if (actor.health == 0) {
				actorsById[actor.id] = null;
			} else {
				offscreenList[offscreenCount++] = actor;
			}
			activeCount--;
			activeActors[activeIndex] = activeActors[activeCount];
		}
		int offscreenIndex = 0;
		while (offscreenIndex < offscreenCount) {
			Actor actor = offscreenList[offscreenIndex];
			if (actor.alive) {
				// Living typeId 0 actors are sent to pendingList as soon as they are met, with a
				// view refresh.
				if (actor.typeId == 0) {
					triggerActor(actor.id, -1, -1, true);
					offscreenCount--;
					offscreenList[offscreenIndex] = offscreenList[offscreenCount];
					continue;
				}
				boolean inside;
				if ((actor.flags & 8) != 0) {
					inside = overlaps(actor, GameWorld.cameraBox);
				} else {
					inside = overlaps(actor, GameWorld.viewRect);
				}
				if (inside) {
					activeActors[activeCount++] = actor;
					offscreenCount--;
					offscreenList[offscreenIndex] = offscreenList[offscreenCount];
					continue;
				}
				offscreenIndex++;
				continue;
			}
			offscreenIndex++;
		}
		if (!GameWorld.actorsFrozen) {
			if (effectList != null) {
				for (int k = 0; k < effectList.length; k++) {
					if (effectList[k] != null) {
						if (effectList[k].alive) {
							effectList[k].update();
						} else {
							effectList[k] = null;
						}
					}
				}
			}
			// On the tick the wanderer's death is registered (wandererSpawnPending), it gets seven
			// extra updates plus its normal one. After that its update is skipped; once
			// wandererTimer passes 70, the timer is reset and the wanderer is marked not alive so
			// that updateWanderer respawns it.
			for (int k = 0; k < activeCount; k++) {
				if (activeActors[k].typeId == 109 && wandererDead[0]) {
					if (!wandererSpawnPending) {
						if (wandererTimer > 70) {
							wandererTimer = 0;
							wanderers[0].alive = false;
						}
						wandererSpawnPending = false;
						continue;
					}
					int repeat = 0;
					do {
						activeActors[k].update();
					} while (++repeat < 7);
					wandererSpawnPending = false;
				}
				activeActors[k].update();
			}
			// Pending entries count down while their timer is positive. An entry reaching 0 is
			// dropped only if it is outside cameraBox; otherwise it is held at 1 and checked again
			// next tick. Entries with timer -1 stay in the list.
			int pendingIndex = 0;
			while (pendingIndex < pendingCount) {
				if (pendingList[pendingIndex].timer > 0) {
					pendingList[pendingIndex].dirty = true;
					pendingList[pendingIndex].timer--;
					if (pendingList[pendingIndex].timer == 0) {
						if (!overlaps(pendingList[pendingIndex], GameWorld.cameraBox)) {
							pendingCount--;
							pendingList[pendingIndex] = pendingList[pendingCount];
							continue;
						}
						pendingList[pendingIndex].timer = 1;
					}
				}
				pendingIndex++;
			}
			if (GameWorld.overlayTimer > 0) {
				overlayActor.update();
			}
		}
		resetCounter = 0;
	}

	/**
	 * Puts the effect in the first free slot of effectList; when all 20 slots are used, the effect
	 * is not stored, so it is never updated or drawn.
	 */
	private static void addEffect(Actor effect) {
		if (effectList == null) {
			effectList = new Actor[20];
		}
		for (int k = 0; k < effectList.length; k++) {
			if (effectList[k] == null) {
				effectList[k] = effect;
				return;
			}
		}
	}

	/**
	 * Pixel coordinates are stored shifted into fixed point.
	 */
	private void init(int kind, int x, int y) {
		position[0] = x << 8;
		position[1] = y << 8;
		this.kind = kind;
		sprite = GameWorld.getSprite(kind);
		bounds = new int[4];
	}

	/**
	 * Builds a level actor from its data row: [0] typeId, [1] option digits, [2] health, [3]
	 * facing, [4] starting animation, then per-type values copied into config. The option digits
	 * are tested for oddness: units for alive, tens for persistent, hundreds for neutral. So 101
	 * gives an alive, non-persistent, neutral actor. Players and enemies then get their extra
	 * setup.
	 */
	Actor(int kind, int x, int y, int[] data) {
		init(kind, x, y);
		this.config = data;
		typeId = (byte) data[0];
		health = data[2];
		maxHealth = health;
		direction = (byte) data[3];
		int options = data[1];
		alive = (options & 1) == 1;
		int rest = options / 10;
		// Since 10 is even, rest & 1 is the parity of the tens digit, and rest / 10 & 1 below is
		// the parity of the hundreds digit.
		persistent = (rest & 1) == 1;
		neutral = (rest / 10 & 1) == 1;
		if (data.length > 5) {
			this.config = new int[data.length - 5];
			for (int k = 0; k < data.length - 5; k++) {
				this.config[k] = data[k + 5];
			}
		}
		if (typeId == 13 && this.config[0] >= 11) {
			sprite = GameWorld.getSprite(6);
		}
		// Non-player level actors below typeId 100, other than kinds 204 and 9, get a
		// facing-adjusted animation; kind 9 gets the raw animation index.
		if (kind != 204 && kind != 9 && typeId < 100) {
			setDirectionalAnim(data[4]);
		} else if (kind == 9) {
			setAnim(data[4]);
		}
		updateLayer();
		if (alive) {
			activate();
		}
		// Player setup. The grenade block is set to weapon row 2 with an empty clip and total and
		// both empty flags set, so grenades need a pickup first. Both cursor actors are created
		// anew and this actor becomes the static player. A config[5] of 0 clears the hidden flag,
		// and 1 sets it.
		if (typeId == 1) {
			behaviorFlags |= 4;
			moveSpeed = 1280;
			forcedKey = -1;
			idleCounter = 0;
			attackStats = createStats(0);
			grenadeStats = createStats(2);
			grenadeStats[0] = 2;
			grenadeStats[1] = 0;
			grenadeStats[2] = 0;
			grenadeStats[3] = 1;
			grenadeStats[4] = 1;
			ticksSinceHit = 0;
			cursor = null;
			cursor = new Actor(6, 0, 0, 0, 0, 51);
			targetCursor = null;
			targetCursor = new Actor(6, 0, 0, 0, 0, 0);
			if (typeId == 1) {
				player = this;
			}
			if (config[5] == 0) {
				flags = GameWorld.clearFlag(flags, 8388608);
			} else if (config[5] == 1) {
				flags = GameWorld.setFlag(flags, 8388608);
			}
			// heal adds four times the starting health and clamps to healthCaps[1], so 100 becomes
			// 500 and 300 becomes 900.
			heal(health << 2);
			pendingAction = 0;
			recoilTicks = 0;
			moveTicks = 0;
			reloadTicks = 0;
			inCover = false;
			coverDirection = -1;
			inputDelay = 0;
			actionCounter = 0;
			attackMode = 0;
			currentTarget = null;
		}
		// Enemy setup. attributes start with no target, no seen id and both route toggles at 0.
		// Types 100, 101 and 109 also store the facing in the low byte of attributes[5] as the
		// home direction, add flags from the digits of config[1], take sight range 14336 (56
		// pixels), become aim targets, and get a weapon block and path state.
		if (typeId >= 100 && typeId <= 110) {
			attributes = new int[21];
			attributes[7] = -1;
			attributes[15] = -1;
			attributes[16] = 0;
			attributes[17] = 0;
			setAlertIcon(32767);
			attributes[11] = data[4];
			if (typeId == 100 || typeId == 109 || typeId == 101) {
				attributes[5] = direction | attributes[5] & ~0xff;
				parseAttributes();
				attributes[8] = 14336;
				behaviorFlags |= 3;
				combatStats = createStats(4);
				attributes[10] = statValue(combatStats, 7);
				pathState = new int[7];
			}
		}
	}

	/**
	 * Decoration actor drawn at a fixed layer. activate and updateLayer set timer first, then the
	 * last line overrides it with (layer - 128) << 8. So layer 128 sorts with ordinary actors,
	 * lower values draw before them, and higher values after.
	 */
	Actor(int kind, int x, int y, int layer) {
		init(kind, x, y);
		flags |= 0x20;
		health = -1;
		activate();
		timer = layer - 128 << 8;
	}

	/**
	 * Effect and marker constructor. x and y are already fixed point and stored as given, the
	 * sprite comes straight from GameWorld.sprites (none for a negative kind), and the actor
	 * starts alive with health -1.
	 */
	Actor(int kind, int anim, int x, int y, int unused, int typeId) {
		position[0] = x;
		position[1] = y;
		this.kind = kind;
		sprite = kind < 0 ? null : GameWorld.sprites[kind];
		bounds = new int[4];
		direction = 0;
		this.typeId = typeId;
		setDirectionalAnim(anim);
		health = -1;
		alive = true;
		updateLayer();
		if (alive) {
			activate();
		}
	}

	/**
	 * Turns a data row into a route point: pixel x and y are shifted to fixed point, then data[5]
	 * onward is copied from index 2. The result has six slots, so it holds four step values.
	 */
	public static int[] makeRoutePoint(int x, int y, int[] data) {
		int[] point;
		(point = new int[6])[0] = x << 8;
		point[1] = y << 8;
		if (data.length > 5) {
			for (int k = 0; k < data.length - 5; k++) {
				point[k + 2] = data[k + 5];
			}
		}
		return point;
	}

	/**
	 * Per-type setup on (re)activation: followers snap to their owner, typeId 45 becomes an aim
	 * target, typeId 119 is hidden, and typeId 24 gets one attribute slot for its damage. The
	 * layer is then refreshed.
	 */
	public final void activate() {
		if (typeId == 37) {
			followOwner();
		} else if (typeId == 45) {
			behaviorFlags |= 3;
		} else if (typeId == 119) {
			flags = GameWorld.setFlag(flags, 8388608);
		} else if (typeId == 24) {
			attributes = new int[1];
		}
		updateLayer();
	}

	private void deactivate() {
		health = 0;
		alive = false;
	}

	/**
	 * Both ignore negative ids and empty slots; enable also reruns activate.
	 */
	static void enable(int index) {
		if (index >= 0 && actorsById[index] != null) {
			actorsById[index].alive = true;
			actorsById[index].activate();
		}
	}

	static void disable(int index) {
		if (index >= 0 && actorsById[index] != null) {
			actorsById[index].alive = false;
		}
	}

	/**
	 * Records a noise unless a stronger one is active. A noise from a kind 0 actor can only be
	 * replaced by one from the player (kind 0, typeId 1), and one from kind 1 only by kinds 0 or
	 * 1. The position is copied, so later moves of the source do not shift the noise.
	 */
	private static void makeNoise(Actor source) {
		if (noiseSource != null && noiseSource.kind == 0) {
			if (source.kind != 0 || source.typeId != 1) {
				return;
			}
		} else if (noiseSource != null && noiseSource.kind == 1 && source.kind != 0 && source.kind != 1) {
			return;
		}
		if (noisePosition == null) {
			noisePosition = new int[2];
		}
		noiseSource = source;
		GameWorld.copyVec(noisePosition, noiseSource.position);
		noiseTicks = noiseDuration;
	}

	/**
	 * Draws at the shared camera, with y shifted by 13, matching the top of the clip rectangle
	 * that drawCrosshair sets.
	 */
	public final void drawAtCamera() {
		draw(GameWorld.gfx, GameWorld.cameraX, GameWorld.cameraY - 13);
	}

	/**
	 * Draws by type: the player unless hidden, enemies with a sprite variant picked by typeId,
	 * kind 202 only as the interaction target, and the aim marker as a crosshair. Other actors
	 * draw one frame, a whole animation or a single module, depending on frameTick, animIndex and
	 * frameIndex.
	 */
	public final void draw(Graphics graphics, int cameraX, int cameraY) {
		if (typeId == 1) {
			if (!GameWorld.hasFlag(flags, 8388608)) {
				int screenX = (position[0] >> 8) - cameraX;
				int screenY = (position[1] >> 8) - cameraY;
				sprite.setPalette(palette);
				sprite.drawFrame(graphics, animIndex, frameIndex, screenX, screenY, flags, 0, 0);
			}
			return;
		}
		if (typeId >= 100 && typeId <= 110) {
			int screenX = (position[0] >> 8) - cameraX;
			int screenY = (position[1] >> 8) - cameraY;
			sprite.setPalette(palette);
			if (typeId == 109) {
				sprite.setVariant(0);
			} else if (typeId == 101) {
				sprite.setVariant(1);
			} else {
				sprite.setVariant(-1);
			}
			sprite.drawFrame(graphics, animIndex, frameIndex, screenX, screenY, flags, 0, 0);
			return;
		}
		if (kind == 202 && this != interactionTarget) {
			return;
		}
		if (sprite == null) {
			return;
		}
		if (GameWorld.hasFlag(flags, 8388608)) {
			return;
		}
		int screenX = (position[0] >> 8) - cameraX;
		int screenY = (position[1] >> 8) - cameraY;
		// The crosshair is skipped when the player faces away from the target along an axis, for
		// example facing right while the target is to the left. It is also skipped in the first
		// objective of stage 0 unless the target is within 16 pixels of the focus actor.
		if (kind == 6 && animIndex == 26 && currentTarget != null) {
			if (currentTarget != null) {
				if (player.position[0] > currentTarget.position[0] && player.direction == 2) {
					return;
				}
				if (player.position[0] < currentTarget.position[0] && player.direction == 6) {
					return;
				}
				if (player.position[1] > currentTarget.position[1] && player.direction == 4) {
					return;
				}
				if (player.position[1] < currentTarget.position[1] && player.direction == 0) {
					return;
				}
			}
			if (GameWorld.objectivesDone == 0 && GameWorld.stage == 0) {
				int dx = currentTarget.position[0] - focusActor.position[0] >> 8;
				int dy = currentTarget.position[1] - focusActor.position[1] >> 8;
				if (dx * dx + dy * dy >= 256) {
					return;
				}
			}
			drawCrosshair(graphics, cameraX, cameraY);
			return;
		}
		sprite.setPalette(palette);
		if (frameTick >= 0) {
			sprite.drawFrame(graphics, animIndex, frameIndex, screenX, screenY, flags, 0, 0);
			return;
		}
		if (animIndex >= 0) {
			sprite.drawAnimation(graphics, animIndex, screenX, screenY, flags);
			return;
		}
		if (frameIndex >= 0) {
			sprite.drawModule(graphics, frameIndex, screenX, screenY, flags, 0, 0);
		}
	}

	/**
	 * Per-tick logic. For the player it reads input, picks or moves the aim target, handles hits,
	 * reloading and regeneration, runs the state machine, and finally turns pendingAction into a
	 * new state. For every other actor it runs enemy AI or a small per-type handler. Both paths
	 * end with animate and move, which run even when flag 131072 skips the logic.
	 */
	public final void update() {
		if (typeId == 1) {
			healthColor = direction;
			update: {
				if (!GameWorld.hasFlag(flags, 131072) && typeId == 1) {
					walking = true;
					int found;
					// The hideout candidate is the first living hideout within 4096 (16 pixels) of
					// the player; while carrying, the carried one is kept. carriedId serves both
					// as the candidate and as the held object.
					if (!carrying) {
						found = -1;
						for (int k = 0; k < GameWorld.hideoutCount; k++) {
							Actor hideout = actorsById[GameWorld.hideoutIds[k]];
							if (hideout.alive && player.isNear(hideout.position[0], hideout.position[1], 4096)) {
								found = GameWorld.hideoutIds[k];
								break;
							}
						}
					} else {
						found = carriedId;
					}
					carriedId = found;
					if (found != -1 && !carrying) {
						GameWorld.hideHintShown = true;
					} else {
						GameWorld.hideHintShown = false;
					}
					if (!aimMode) {
						cursorVisible = false;
						aimBlocked = false;
						if (forcedKey != -2) {
							if (forcedKey >= 0) {
								GameWorld.setKeyMask(keyMasks[forcedKey]);
							}
							// Among held direction keys, the highest index wins, unless the
							// current facing is held, in which case it is kept. A key pressed this
							// tick then overrides both, so a fresh press turns the player at once.
							byte dir = -1;
							for (byte k = 0; k < directionMasks.length; k++) {
								if (GameWorld.isKeyDown(directionMasks[k])) {
									dir = k;
									if (k == direction) {
										break;
									}
								}
							}
							for (byte k = 0; k < directionMasks.length; k++) {
								if (GameWorld.isKeyPressed(directionMasks[k])) {
									dir = k;
								}
							}
							if (dir >= 0) {
								inputDirection = dir;
								pendingAction = 2;
							}
							if (inputDelay > 0) {
								inputDelay--;
							}
							// The key with mask 1 toggles carrying, but only when no other action
							// is pending. Picking up moves the player onto the object and hides
							// it; dropping puts the object at the player's feet and shows it.
							if (GameWorld.isKeyPressed(1) && pendingAction == 0 && carriedId != -1) {
								if (!carrying) {
									player.setPosition(actorsById[carriedId].position[0], actorsById[carriedId].position[1]);
									actorsById[carriedId].flags |= 0x800000;
									carrying = true;
								} else {
									actorsById[carriedId].setPosition(player.position[0], player.position[1]);
									player.setPosition(player.position[0], player.position[1]);
									actorsById[carriedId].flags &= ~0x800000;
									carrying = false;
								}
							}
							if (GameWorld.isKeyPressed(262144)) {
								pendingAction = 4;
							}
							// The action key resolves in this order: use the interaction target
							// (optionally scrolling the camera to config[9], config[10]), take an
							// exit, handle interaction flag 4, open a door by starting its script,
							// or fire.
							if (GameWorld.isKeyPressed(16416)) {
								if (interactionTarget != null && interactionTarget.alive) {
									interactionTarget.alive = false;
									if (interactionTarget.config[9] >= 0 && interactionTarget.config[10] >= 0) {
										GameWorld.setCameraMode(2);
										GameWorld.setScrollTarget(interactionTarget.config[9], interactionTarget.config[10], 3);
									}
									GameWorld.clearKeys();
								} else if (GameWorld.hasFlag(interactionFlags, 1)) {
									pendingAction = 7;
								} else if (GameWorld.hasFlag(interactionFlags, 4)) {
									if (owner.owner != null) {
										owner.owner.alive = false;
									}
									pendingAction = 0;
									state = 150;
									disable(owner.config[4]);
									interactionFlags = GameWorld.clearFlag(interactionFlags, 4);
									GameWorld.clearKeys();
								} else if (GameWorld.hasFlag(interactionFlags, 8)) {
									pendingAction = 0;
									GameWorld.startScript(owner.config[5]);
									interactionFlags = GameWorld.clearFlag(interactionFlags, 8);
									owner.deactivate();
									disable(owner.config[4]);
									owner = null;
								} else {
									pendingAction = 3;
								}
							}
						}
					} else {
						// aiming a throw: move the cursor with the direction keys
						int key = -1;
						if (GameWorld.isKeyDown(1028)) {
							key = 0;
						} else if (GameWorld.isKeyDown(8)) {
							key = 1;
						} else if (GameWorld.isKeyDown(8256)) {
							key = 2;
						} else if (GameWorld.isKeyDown(512)) {
							key = 3;
						} else if (GameWorld.isKeyDown(2304)) {
							key = 4;
						} else if (GameWorld.isKeyDown(128)) {
							key = 5;
						} else if (GameWorld.isKeyDown(4112)) {
							key = 6;
						} else if (GameWorld.isKeyDown(2)) {
							key = 7;
						}
						// setSpeed turns the held key into a 1280 step, and accelX and accelY add
						// up to 2304 more per axis. Example: holding right, the first tick moves
						// 1536, and after nine ticks 3584, which is 14 pixels. The step is first
						// built as a target point in deltaX, deltaY.
						if (key != -1) {
							cursor.direction = key;
							cursor.setSpeed(1280);
							if (cursor.deltaX == 0) {
								accelX = 0;
							} else {
								if (cursor.deltaX < 0) {
									if (accelX > 0) {
										accelX = 0;
									}
									if (accelX > -2304) {
										accelX -= 256;
									}
								} else {
									if (accelX < 0) {
										accelX = 0;
									}
									if (accelX < 2304) {
										accelX += 256;
									}
								}
								cursor.deltaX += accelX;
							}
							if (cursor.deltaY == 0) {
								accelY = 0;
							} else {
								if (cursor.deltaY < 0) {
									if (accelY > 0) {
										accelY = 0;
									}
									if (accelY > -2304) {
										accelY -= 256;
									}
								} else {
									if (accelY < 0) {
										accelY = 0;
									}
									if (accelY < 2304) {
										accelY += 256;
									}
								}
								cursor.deltaY += accelY;
							}
							cursor.deltaX += cursor.position[0];
							cursor.deltaY += cursor.position[1];
							// Inside the view, the cursor moves and the throw line from the player
							// is traced; if a wall cuts it, targetCursor marks where the grenade
							// would stop. Outside the view, the cursor is only clamped to the 128
							// by 102 screen.
							if (GameWorld.containsPoint(GameWorld.viewRect, cursor.deltaX, cursor.deltaY)) {
								if (!GameWorld.traceLine(position[0] >> 8, position[1] >> 8, cursor.deltaX >> 8, cursor.deltaY >> 8, 2, scratchPair)) {
									targetCursor.position[0] = scratchPair[0] << 8;
									targetCursor.position[1] = scratchPair[1] << 8;
									aimBlocked = true;
									targetCursor.setAnim(37);
								} else {
									aimBlocked = false;
								}
								cursor.position[0] = cursor.deltaX;
								cursor.position[1] = cursor.deltaY;
							} else {
								cursor.position[0] = Math.max(cursor.position[0], GameWorld.cameraX << 8);
								cursor.position[0] = Math.min(cursor.position[0], GameWorld.cameraX + 128 << 8);
								cursor.position[1] = Math.max(cursor.position[1], GameWorld.cameraY << 8);
								cursor.position[1] = Math.min(cursor.position[1], GameWorld.cameraY + 102 << 8);
							}
							cursor.deltaX = 0;
							cursor.deltaY = 0;
						}
						colorFrom = direction = directionTo(cursor.position[0], cursor.position[1], true);
						// Animation 37 shows an empty grenade clip, and 38 a loaded one.
						if (player.grenadeStats[1] <= 0) {
							cursor.setAnim(37);
						} else {
							cursor.setAnim(38);
						}
						// The camera scrolls to the midpoint between player and cursor, limited to
						// 54 pixels sideways: player x 100 and cursor x 300 give 200, which is
						// clamped to 154. Vertically, the midpoint is held at most 35 pixels below
						// the player; when the player is past the bottom of viewRect, it moves
						// down by that overshoot.
						int midX = player.position[0] + cursor.position[0] >> 8 >> 1;
						int midY = player.position[1] + cursor.position[1] >> 8 >> 1;
						if (Math.abs(midX - (player.position[0] >> 8)) > 54) {
							midX = (player.position[0] >> 8) + (midX > player.position[0] >> 8 ? 54 : -54);
						}
						if (player.position[1] >> 8 > midY - 51 + 16) {
							if (player.position[1] > GameWorld.viewRect[3]) {
								midY += player.position[1] - GameWorld.viewRect[3] >> 8;
							}
						} else {
							midY = (player.position[1] >> 8) - 16 + 51;
						}
						GameWorld.setCameraMode(2);
						GameWorld.setScrollTarget(midX, midY, 3);
						if (!GameWorld.isKeyPressed(16416)) {
							pendingAction = 0;
						} else {
							pendingAction = 3;
						}
					}
					if (!aimMode) {
						// pick the target to aim at
						Actor target = null;
						int bestDir = -1;
						int bestDist = statValue(attackStats, 4);
						int bestPriority = 0;
						int probeX = position[0] - 10;
						int probeY = position[1] - 10;
						boolean keepTarget;
						// The current target is kept while it is alive, in line of sight, and
						// within weapon range of the centre of its bounds. Otherwise every active
						// actor with aim bits, health and line of sight from the probe point is
						// scored.
						if (currentTarget != null && currentTarget.health > 0) {
							int ownX = position[0];
							int ownY = position[1];
							if (GameWorld.hasLineOfSight(ownX >> 8, ownY >> 8, currentTarget.position[0] >> 8, currentTarget.position[1] >> 8, 4)
									&& distance((currentTarget.bounds[0] + currentTarget.bounds[2]) / 2,
									(currentTarget.bounds[1] + currentTarget.bounds[3]) / 2, ownX, ownY) < statValue(attackStats, 4)) {
								keepTarget = true;
							} else {
								keepTarget = false;
							}
						} else {
							keepTarget = false;
						}
						if (keepTarget) {
							target = currentTarget;
						} else {
							for (int k = 0; k < activeCount; k++) {
								Actor other;
								if ((other = activeActors[k]) != null && other.health > 0 && (other.behaviorFlags & 3) != 0
										&& GameWorld.hasLineOfSight(probeX >> 8, probeY >> 8, other.position[0] >> 8, other.position[1] >> 8, 4)) {
									int priority = 0;
									if (other.kind == 1) {
										priority = 1;
									} else if (other.typeId == 45) {
										priority = 2;
									}
									int dir;
									// Targets behind the player are skipped: the test flips the
									// target's direction and rejects it when the result is within
									// one step of the facing. Facing 2, a target in direction 6, 5
									// or 7 flips to 2, 1 or 3 and is rejected.
									if (priority >= bestPriority && Math.abs(((dir = directionTo((other.bounds[0] + other.bounds[2]) / 2,
											(other.bounds[1] + other.bounds[3]) / 2, true)) + 4) % 8 - direction) > 1
											&& Math.abs((dir + 4) % 8 - direction) != 7) {
										int nearest = 255744;
										// Distance is measured to the nearest of the four bounds
										// corners; corner / 2 << 1 picks x index 0 or 2, and 1 +
										// (corner % 2 << 1) picks y index 1 or 3.
										for (int corner = 0; corner < 4; corner++) {
											int dist;
											if ((dist = distance(other.bounds[corner / 2 << 1], other.bounds[1 + (corner % 2 << 1)], probeX, probeY)) < nearest) {
												nearest = dist;
											}
										}
										// Within range, a higher priority wins (typeId 45 scores
										// 2, kind 1 scores 1). A target straight ahead beats one
										// that is not, and between two of the same kind the nearer
										// one wins.
										if (nearest < statValue(attackStats, 4) && (bestDir != direction && dir == direction
												|| (bestDir != direction && dir != direction || bestDir == direction && dir == direction) && nearest < bestDist
												|| priority > bestPriority)) {
											target = other;
											bestDir = dir;
											bestDist = nearest;
											bestPriority = priority;
										}
									}
								}
							}
						}
						// switch to another target in the pressed direction
						int switchDir;
						if (currentTarget != null) {
							if (GameWorld.isKeyPressed(1028) && direction != 4) {
								switchDir = 0;
							} else if (GameWorld.isKeyPressed(2304) && direction != 0) {
								switchDir = 4;
							} else if (GameWorld.isKeyPressed(4112) && direction != 2) {
								switchDir = 6;
							} else if (GameWorld.isKeyPressed(8256) && direction != 6) {
								switchDir = 2;
							} else {
								switchDir = -1;
							}
						} else {
							switchDir = -1;
						}
						// A direction key pressed while targeting, other than the one opposite the
						// facing, picks among the other visible targets in range. It chooses the
						// one whose centre is closest along that axis on that side of the current
						// target; the old target stays if none qualifies.
						if (switchDir >= 0) {
							Actor best = null;
							int bestGap = 10000;
							for (int k = 0; k < activeCount; k++) {
								Actor other;
								int dir;
								if ((other = activeActors[k]) != null && other.health > 0 && (other.behaviorFlags & 3) != 0 && other.id != currentTarget.id
										&& other.id != player.id && GameWorld.hasLineOfSight(probeX >> 8, probeY >> 8, other.position[0] >> 8, other.position[1] >> 8, 4)
										&& Math.abs(((dir = directionTo((other.bounds[0] + other.bounds[2]) / 2, (other.bounds[1] + other.bounds[3]) / 2,
										true)) + 4) % 8 - direction) > 1 && Math.abs((dir + 4) % 8 - direction) != 7) {
									int gap = 255744;
									for (int corner = 0; corner < 4; corner++) {
										int dist;
										if ((dist = distance(other.bounds[corner / 2 << 1], other.bounds[1 + (corner % 2 << 1)], probeX, probeY)) < gap) {
											gap = dist;
										}
									}
									if (gap < statValue(attackStats, 4)) {
										int centerX = (other.bounds[0] + other.bounds[2]) / 2;
										int centerY = (other.bounds[1] + other.bounds[3]) / 2;
										int centerDir;
										if (Math.abs(((centerDir = directionTo(centerX, centerY, true)) + 4) % 8 - direction) > 1
												&& Math.abs((centerDir + 4) % 8 - direction) != 7) {
											if (switchDir == 6) {
												int diff;
												if ((diff = centerX - (currentTarget.bounds[0] + currentTarget.bounds[2]) / 2) > 0) {
													continue;
												}
												gap = Math.abs(diff);
											} else if (switchDir == 2) {
												int diff;
												if ((diff = centerX - (currentTarget.bounds[0] + currentTarget.bounds[2]) / 2) < 0) {
													continue;
												}
												gap = Math.abs(diff);
											} else if (switchDir == 0) {
												int diff;
												if ((diff = centerY - (currentTarget.bounds[1] + currentTarget.bounds[3]) / 2) > 0) {
													continue;
												}
												gap = Math.abs(diff);
											} else if (switchDir == 4) {
												int diff;
												if ((diff = centerY - (currentTarget.bounds[1] + currentTarget.bounds[3]) / 2) < 0) {
													continue;
												}
												gap = Math.abs(diff);
											}
											if (gap < bestGap) {
												best = other;
												bestGap = gap;
											}
										}
									}
								}
							}
							if (best != null) {
								currentTarget = best;
								setTarget(best);
							}
							target = currentTarget;
						}
						if (target != null) {
							colorStep = 100;
						} else {
							colorStep = 0;
						}
						if (target == null) {
							cursorVisible = false;
							placeCursor(0);
							attackMode = 0;
						} else {
							if (target != currentTarget) {
								setTarget(target);
							}
							target.updateCursorColor();
							// The cursor sits above the target's feet: 10 pixels for typeId 45, 16
							// for enemies 100, 101 and 109.
							int lift = 0;
							switch (target.typeId) {
								case 45:
									lift = 10;
									break;
								case 100:
								case 101:
								case 109:
									lift = 16;
									break;
								default:
									break;
							}
							cursor.position[0] = target.position[0];
							cursor.position[1] = target.position[1] - (lift << 8);
							// While the player is in hit state 131, the cursor is pushed towards
							// the player by recoilTicks fifths of 1536 times distance over range.
							// At full range that is 6 pixels, falling by a fifth each tick as
							// recoilTicks counts down from 5.
							if (state == 131) {
								int range = statValue(attackStats, 4);
								cursor.position[0] += recoilTicks * (1536 * (position[0] - target.position[0]) / range) / 5;
								cursor.position[1] += recoilTicks * (1536 * (position[1] - target.position[1]) / range) / 5;
								if (recoilTicks > 0) {
									recoilTicks--;
								}
							}
							cursorVisible = GameWorld.containsPoint(GameWorld.viewRect, cursor.position[0], cursor.position[1]);
							// Against an unalerted typeId 100 within 2457, the next attack is a
							// grab (mode 2); within 4505 it is a melee hit (mode 3). Otherwise the
							// mode is reset whenever the cursor animation restarts, and with the
							// gun out of ammo the cursor is hidden.
							if (alertTimer == 0 && isNear(target.position[0], target.position[1], 2457) && target.typeId == 100) {
								if (cursor.animIndex != 26) {
									cursor.setAnim(26);
									cursor.holdLastFrame = true;
								}
								attackMode = 2;
							} else if (isNear(target.position[0], target.position[1], 4505) && target.typeId == 100) {
								if (cursor.animIndex != 26) {
									cursor.setAnim(26);
									cursor.holdLastFrame = true;
								}
								attackMode = 3;
							} else if (cursor.animIndex != 26) {
								cursor.setAnim(26);
								cursor.holdLastFrame = true;
								attackMode = 0;
								if (attackStats[4] == 1) {
									cursorVisible = false;
									cursor.frameIndex = 0;
								}
							}
						}
						currentTarget = target;
					}
					cursor.update();
					// If the player was hit since the last tick: with no health left, the player
					// faces up, plays the death animation, enters state 1 and skips the rest of
					// the tick; otherwise it enters hit state 131.
					if (dirty) {
						dirty = false;
						deltaY = 0;
						deltaX = 0;
						if (health <= 0) {
							direction = 0;
							setDirectionalAnim(20);
							state = 1;
							break update;
						}
						if (state != 131) {
							state = 131;
						}
					}
					// Each tick of a reload calls reload until it refills. Once it does, the
					// marker leaves effectList; while waiting, the marker follows the player 35
					// pixels above.
					if (reloadMarker != null) {
						if (reload(attackStats)) {
							reloadMarker.deactivate();
							for (int k = 0; k < effectList.length; k++) {
								if (effectList[k] == reloadMarker) {
									effectList[k] = null;
									break;
								}
							}
							reloadMarker = null;
						} else {
							reloadMarker.alive = true;
							reloadTicks = 0;
							reloadMarker.position[0] = position[0];
							reloadMarker.position[1] = position[1] - 8960;
						}
					}
					// From 30 frames after the last hit the player heals 20 each tick until the
					// cap.
					if (++ticksSinceHit > 30 && health > 0) {
						heal(healAmounts[1]);
					}
					// States: 1 dying, 128 standing, 129 walking, 130 firing, 131 hit, 133
					// reloading, 135 and 136 in cover, 137 and 138 moving in cover, 141 leaving
					// cover over the wall, 144 melee, 145 firing mode 1, 146 grab, 147 and 148
					// exit, 150 no input, 153 dashing to cover. A branch that breaks out of update
					// skips handleAction this tick.
					actions: {
						switch (state) {
							case 1:
								if (isAnimFinished()) {
									frameIndex--;
									GameWorld.showGameOver();
									reloadMarker = null;
								}
								break update;
							case 128:
								{
									// After 18 ticks of standing with a partly empty clip and
									// spare ammo, the player reloads on its own.
									reloadTicks++;
									if (reloadTicks >= 18) {
										int capacity = statValue(player.attackStats, 2);
										if (attackStats[1] < capacity && !isEmpty(attackStats)) {
											state = 133;
											setDirectionalAnim(0);
										}
									}
									break;
								}
							case 129:
								{
									moveTicks++;
									if (GameWorld.messageActive) {
										pendingAction = 0;
									}
									if (pendingAction != 2) {
										idle();
										break;
									}
									setSpeed(1280);
									pendingAction = 0;
									if (inputDirection != direction) {
										direction = inputDirection;
										moveTicks = 0;
										setDirectionalAnim(5);
									}
									// Walking into a cover tile ends the walk in cover once the
									// step animation finishes.
									if (isAnimFinished() && enterCover(true)) {
										idle();
										break;
									}
									break update;
								}
							case 130:
								if (GameWorld.soundOn) {
									if (GameWorld.objectivesDone < 2 && tutorialActive && GameWorld.stage == 0) {
										GameWorld.playSound(2);
									} else {
										GameWorld.playSound(0);
									}
								}
								attackMode = 0;
								// Holding the action key keeps firing; an empty clip with spare
								// ammo switches to reloading.
								if (GameWorld.isKeyDown(16416)) {
									fire();
									if (!isEmpty(attackStats) && needsReload(attackStats)) {
										state = 133;
										setDirectionalAnim(0);
									}
									break update;
								}
								if (isAnimFinished()) {
									idle();
								}
								break update;
							case 131:
								ticksSinceHit = 0;
								if (recoilTicks == 0) {
									recoilTicks = 5;
								}
								if (isAnimFinished()) {
									recoilTicks = 0;
								}
								break;
							case 133:
								if (reloadMarker == null) {
									addEffect(reloadMarker = new Actor(6, 12, position[0], position[1] - 8960, 0, 21));
									reloadMarker.timer = 2;
								}
								idle();
								break update;
							case 135:
							case 136:
								// In cover, input along the wall tries a dash to the next cover
								// and otherwise moves or walks on. Input away from the wall walks
								// out. Input towards the wall tries to climb over it, and if that
								// fails it only sets the facing.
								if (pendingAction == 2) {
									if (Math.abs(coverSide - inputDirection) > 1 && Math.abs(coverSide - inputDirection) != 7) {
										if (Math.abs((coverSide + 4) % 8 - inputDirection) > 1 && Math.abs((coverSide + 4) % 8 - inputDirection) != 7) {
											if (!tryDash()) {
												coverDirection = inputDirection;
												pendingAction = 2;
												handleAction();
												break update;
											}
											break;
										}
										pendingAction = 2;
										state = 129;
										leaveCover();
										break actions;
									}
									if (!tryLeaveCover()) {
										pendingAction = 0;
										direction = inputDirection;
										break;
									}
									holdLastFrame = false;
									handleAction();
									break update;
								}
								break;
							case 137:
							case 138:
								moveTicks++;
								if (pendingAction == 2) {
									if (Math.abs(coverSide - inputDirection) > 1 && Math.abs(coverSide - inputDirection) != 7) {
										if (Math.abs((coverSide + 4) % 8 - inputDirection) > 1 && Math.abs((coverSide + 4) % 8 - inputDirection) != 7) {
											direction = inputDirection;
											// When moving along cover on a cover tile, the player
											// keeps the cover pose and tries a dash; off cover
											// tiles the player walks out.
											if (GameWorld.pointHasFlag(position[0] >> 8, position[1] >> 8, 64)) {
												setCoverAnim(42);
												setSpeed(1280);
												pendingAction = 0;
												tryDash();
												break update;
											}
											pendingAction = 2;
											state = 129;
											leaveCover();
											holdLastFrame = false;
											handleAction();
											break update;
										}
										pendingAction = 2;
										state = 129;
										leaveCover();
										break actions;
									}
									coverDirection = inputDirection;
									if (!tryLeaveCover()) {
										pendingAction = 0;
										break;
									}
									holdLastFrame = false;
									handleAction();
									break update;
								}
								idle();
								break;
							case 141:
								moveTicks++;
								pendingAction = 0;
								// Climbing runs without tile collision (walking is false) at speed
								// 1612 until the animation ends. The player then stands, and any
								// enemy 100 or 109 whose hitbox it lands on is taken down with the
								// silent-kill amount 90001.
								if (animDone) {
									stand();
									for (int k = 0; k < activeCount; k++) {
										if ((activeActors[k].flags & 0x800000) == 0 && overlaps(activeActors[k], GameWorld.viewRect)
												&& (activeActors[k].typeId == 100 || activeActors[k].typeId == 109)
												&& intersects(getHitBox(), activeActors[k].getHitBox())) {
											state = 144;
											setDirectionalAnim(35);
											activeActors[k].receiveDamage(this, 90001);
											GameWorld.clearKeys();
										}
									}
									break update;
								}
								pendingAction = 0;
								walking = false;
								setSpeed(1612);
								break update;
							case 144:
								pendingAction = 0;
								if (isAnimFinished()) {
									idle();
								}
								break update;
							case 145:
								attackMode = 1;
								fire();
								break;
							case 146:
								pendingAction = 0;
								// The grab plays its first animation, then animation 40 with the
								// enemy frozen and hidden; at the end the enemy takes 99999 damage
								// and is released.
								if (isAnimFinished() && animIndex != 40) {
									grabTarget.flags = GameWorld.setFlag(flags, 8388608);
									setAnim(40);
									grabTarget.setFrozen(true);
								}
								if (isAnimFinished() && animIndex == 40) {
									idle();
									grabTarget.flags = GameWorld.clearFlag(flags, 8388608);
									grabTarget.receiveDamage(this, 99999);
									grabTarget.setFrozen(false);
									grabTarget = null;
								}
								break update;
							case 147:
								pendingAction = 0;
								// Exit: after the enter animation, the player is moved to the
								// exit's config[2], config[3] in pixels; state 148 then plays out
								// and clears the exit flag.
								if (isAnimFinished()) {
									state = 148;
									setPosition(currentExit.config[2] << 8, currentExit.config[3] << 8);
								}
								break update;
							case 148:
								if (isAnimFinished()) {
									interactionFlags = GameWorld.clearFlag(interactionFlags, 1);
									idle();
								}
								pendingAction = 0;
								break update;
							case 150:
								break update;
							case 153:
								// The dash to cover also runs without tile collision, at
								// stepSpeed, until its animation ends.
								moveTicks++;
								pendingAction = 0;
								if (isAnimFinished()) {
									stand();
									break update;
								}
								pendingAction = 0;
								walking = false;
								setSpeed(stepSpeed);
								break update;
							default:
								break;
						}
						// Walking, firing, reloading and climbing finish their animation before a
						// new action is taken.
						if (!isAnimFinished()) {
							if (state == 133 || state == 141 || state == 142 || state == 130 || state == 129) {
								break update;
							}
						}
					}
					holdLastFrame = false;
					handleAction();
				}
			}
			animate();
			move();
			return;
		}
		healthColor = direction;
		ai: {
			if (!GameWorld.hasFlag(flags, 131072)) {
				// Enemy AI, skipped while frozen by a grab (flag 1024). A hit interrupts any
				// state: hurt state 5 with health left, dying state 7 without. Otherwise the state
				// switch runs; states that fall out of it (4 without a wait, 10, and 11 without a
				// sighting) follow their path.
				if (typeId >= 100 && typeId <= 110) {
					if (!GameWorld.hasFlag(flags, 1024)) {
						if (dirty) {
							if (health > 0) {
								setAiState(5);
							} else {
								setAiState(7);
							}
							stop();
						} else {
							switch (state) {
								case 1:
									// At a route post: react to noise or sight, and, unless flag
									// 262144 is set, walk the patrol route.
									if (!checkAlert() && !hasAttribute(262144)) {
										advanceRoute();
									}
									break ai;
								case 2:
									{
										// Combat. attributes[6] bits: the low nibble counts bursts
										// fired, 0x10 means firing, 0x20 is set after two bursts,
										// 0x40 means firing without a visible target, and 0x80
										// means holding in cover. Each time the animation ends,
										// the enemy re-aims if it sees the player. If it cannot
										// see or reach the player, it takes cover (flag 262144),
										// chases up to ten times before searching (without
										// 1048576), or keeps firing blindly until alertTimer runs
										// out.
										boolean finished = isAnimFinished();
										if ((attributes[6] & 0x80) == 0 && finished) {
											boolean sees;
											if (sees = seesPlayer()) {
												direction = GameWorld.directionBetween(player.position, position);
												setDirectionalAnim(baseAnim);
											}
											if (sees && playerInRange()) {
												attributes[6] &= ~0x40;
											} else {
												if (hasAttribute(262144)) {
													setDirectionalAnim(0);
													if (GameWorld.pointHasFlag(position[0] >> 8, position[1] >> 8, 64)) {
														flags = GameWorld.setFlag(flags, 16);
													}
													attributes[6] = 128;
													break ai;
												}
												if (!hasAttribute(1048576)) {
													if (attributes[2] >= 10) {
														attributes[2] = 0;
														setAiState(8);
														break ai;
													}
													attributes[2]++;
													setAiState(4);
													break ai;
												}
												if (alertTimer <= 0) {
													setAiState(8);
												} else {
													attributes[6] |= 0x40;
												}
											}
										}
										if ((attributes[6] & 0x20) != 0) {
											setAlertIcon(4);
										} else if (hasAttribute(524288) && (attributes[6] & 0x10) != 0) {
											setAlertIcon(3);
										} else {
											setAlertIcon(32767);
										}
										// attributes[4] counts ticks in combat. A burst stops
										// after 15 ticks and resets the counter, and a new burst
										// starts when the counter reaches 30. Example: shots for
										// 15 ticks, then a 30-tick pause, then the next burst.
										attributes[4]++;
										// While holding in cover, the enemy pops out to fire when
										// it sees the player in range. When the alert runs out it
										// paths back to the position saved in attributes[0], [1],
										// which is why the attributes array itself becomes the
										// target point.
										if ((attributes[6] & 0x80) != 0) {
											if (seesPlayer() && playerInRange()) {
												attributes[4] = 0;
												attributes[6] = attributes[6] & 0xf | 0x10;
												if (!hasAttribute(524288)) {
													setDirectionalAnim(20);
												} else {
													setDirectionalAnim(30);
												}
												flags = GameWorld.clearFlag(flags, 16);
												break ai;
											}
											if (alertTimer <= 0) {
												flags = GameWorld.clearFlag(flags, 16);
												targetPosition = attributes;
												setAiState(11);
											}
											break ai;
										}
										if ((attributes[6] & 0x10) != 0) {
											if (finished) {
												if ((attributes[6] & 0x40) != 0) {
													shoot(null);
												} else {
													shoot(player);
												}
											}
											// Enemies without flag 524288 count bursts in the low
											// nibble. After the second burst, bit 0x20 is set and
											// the count cleared, and cover users crouch again.
											if (attributes[4] >= 15) {
												attributes[4] = 0;
												setDirectionalAnim(0);
												attributes[6] &= ~0x10;
												if (!hasAttribute(524288)) {
													attributes[6]++;
													if ((attributes[6] & 0xf) >= 2) {
														attributes[6] |= 0x20;
														attributes[6] &= ~0xf;
														if (hasAttribute(262144)) {
															setDirectionalAnim(0);
															if (GameWorld.pointHasFlag(position[0] >> 8, position[1] >> 8, 64)) {
																flags = GameWorld.setFlag(flags, 16);
															}
														} else {
															setDirectionalAnim(0);
														}
													}
												}
											}
											break ai;
										}
										// A cover user halfway through the pause ducks back into
										// cover.
										if ((attributes[6] & 0x20) == 0 && hasAttribute(262144) && attributes[4] == 15) {
											setDirectionalAnim(0);
											if (GameWorld.pointHasFlag(position[0] >> 8, position[1] >> 8, 64)) {
												flags = GameWorld.setFlag(flags, 16);
											}
										}
										if (attributes[4] >= 30) {
											if (!hasAttribute(524288)) {
												setDirectionalAnim(20);
											} else {
												setDirectionalAnim(30);
											}
											attributes[4] = 0;
											attributes[6] = attributes[6] & 0xf | 0x10;
											flags = GameWorld.clearFlag(flags, 16);
										}
										break ai;
									}
								case 3:
									// Walks back to the current route point at 128 units per tick
									// until the point lies inside its hitbox, then applies the
									// route step there.
									if (!checkAlert()) {
										int[] point;
										if (containsPoint((point = routePoint(attributes[12]))[0], point[1], getHitBox())) {
											stop();
											applyRouteStep(attributes[13]);
										} else {
											int[] step = GameWorld.newVec();
											stepTowards(position, step, point, 128);
											deltaX = step[0];
											deltaY = step[1];
											moveWithCollision(false);
											direction = GameWorld.directionBetween(point, position);
										}
									}
									break ai;
								case 4:
									// A positive attributes[3] is a wait after a failed path
									// search; when it reaches 0, the search is retried. With no
									// wait, the case falls through into the state 11 check and
									// then follows the path.
									if (attributes[3] > 0) {
										attributes[3]--;
										if (attributes[3] == 0) {
											setAiState(4);
										}
										break ai;
									}
								case 11:
									// A cover user that sees the player on its way back turns into
									// a chase towards its route point, with icon 0.
									if (hasAttribute(262144) && seesPlayer()) {
										targetPosition = routePoint(attributes[12]);
										setAiState(10);
										setAlertIcon(0);
										break ai;
									}
									break;
								case 5:
									// Hurt: after the animation, the enemy turns to the player and
									// chases it, with the alert set to 100.
									if (isAnimFinished()) {
										alertTimer = 100;
										facePlayer();
										setAiState(10);
									}
									break ai;
								case 6:
									// Listening at a route step: a noise sends it to investigate;
									// otherwise it keeps its patrol, showing icon 2.
									if (noiseTicks > 0) {
										investigateNoise();
										break ai;
									}
									setAlertIcon(2);
									advanceRoute();
									break ai;
								case 7:
									// Dying: hold the last frame and hand the actor to pendingList
									// with a 60-tick delay. The wanderer (109) stays for
									// updateWanderer to recycle.
									if (isAnimFinished()) {
										holdLastFrame = true;
										if (typeId != 109) {
											triggerActor(id, 60, -1, true);
										}
									}
									break ai;
								case 8:
									// Looking around: after 100 frames without an alert, the enemy
									// either returns to its post facing its home direction
									// (1048576) or starts searching (state 9).
									if (!checkAlert() && GameWorld.frameTick - attributes[14] >= 100) {
										if (hasAttribute(1048576)) {
											direction = attributes[5] & 0xff;
											setAiState(1);
										} else {
											setAiState(9);
										}
									}
									break ai;
								case 9:
									// Searching: after the wait, it faces a random direction every
									// 30 frames and shows icon 1 from frame 90. At frame 100 it
									// heads back to its route point, or idles if it is already
									// there.
									if (attributes[3] > 0) {
										attributes[3]--;
										break ai;
									}
									if (!checkAlert()) {
										if (GameWorld.frameTick - attributes[14] >= 100) {
											targetPosition = routePoint(attributes[12]);
											if (targetPosition[0] == position[0] && targetPosition[1] == position[1]) {
												setAiState(1);
											} else {
												setAiState(11);
											}
										} else if ((GameWorld.frameTick - attributes[14]) % 30 == 0) {
											direction = GameWorld.randomRange(0, 7);
											setDirectionalAnim(0);
										} else if (GameWorld.frameTick - attributes[14] >= 90) {
											setAlertIcon(1);
										}
									}
									break ai;
								case 10:
									break;
								case 12:
									// Wandering: wait out attributes[3], then follow the path;
									// setAiState 12 picks the next point on arrival.
									if (attributes[3] > 0) {
										attributes[3]--;
										if (attributes[3] == 0) {
											setAiState(12);
										}
										break ai;
									}
									followPath();
									break ai;
								default:
									break ai;
							}
							if (id == 90) {
								System.out.println("go to target point ...............");
							}
							followPath();
						}
					}
				} else {
					// Small per-type handlers. typeId -1 removes itself after one play of its
					// animation unless config[0] is non-zero. typeId 21, the reload marker, stops
					// at the end of its animation. 25, 44 and 22 are pickups, and 34, 33 and 41 do
					// nothing here.
					if (typeId == -1) {
						if ((config == null || config[0] == 0) && isAnimFinished()) {
							deactivate();
						}
					} else if (typeId == 21) {
						if (isAnimFinished()) {
							alive = false;
						}
					} else if (typeId == 23) {
						updateGrenade();
					} else if (typeId == 24) {
						updateExplosion();
					} else if (typeId == 12) {
						updateTrigger();
					} else if (typeId == 119) {
						makeNoise(this);
					} else if (typeId == 13) {
						updateZone();
					} else if (typeId == 45) {
						updateBarrel();
					} else if (typeId == 51) {
						updateCursor();
					} else if (typeId == 26) {
						updateInteraction();
					} else if (typeId == 30) {
						updateEffect();
					} else if (typeId != 25 && typeId != 44 && typeId != 22) {
						if (typeId == 42) {
							updateDoor();
						} else if (typeId != 34 && typeId != 33) {
							if (typeId == 36) {
								updateMine();
							} else if (typeId == 37) {
								updateFollower();
							} else if (typeId == 38) {
								updateExit();
							} else if (typeId == 40) {
								updateTrail();
							} else if (typeId != 41 && typeId == 43) {
								updateTracker();
							}
						}
					} else {
						updatePickup();
					}
				}
			}
		}
		// dirty is cleared for every non-player actor after its update, so a hit is visible to its
		// logic for one tick.
		dirty = false;
		animate();
		move();
	}

	public final void applyVelocity() {
		if (deltaX != 0 || deltaY != 0) {
			position[0] += deltaX;
			position[1] += deltaY;
			updateBounds();
		}
	}

	private void stop() {
		deltaY = 0;
		deltaX = 0;
		moveSpeed /= 2;
	}

	private void setPosition(int x, int y) {
		position[0] = x;
		position[1] = y;
		updateBounds();
	}

	/**
	 * The player ignores tile collision while walking is false, which the climb and dash states
	 * use.
	 */
	private void move() {
		if (typeId == 1) {
			moveWithCollision(walking);
			return;
		}
		moveWithCollision(true);
	}

	/**
	 * Moves by the velocity while avoiding walls and solid actors. Tile collision first finds the
	 * longest allowed step: attempt 0 halves the full step until it fits, attempt 1 tries only x,
	 * and attempt 2 only y, each halving down to 0. Example: a 1280 step blocked at full length
	 * tries 640, then 320, and so on. Straight moves then get a sideways nudge, solid actors stop
	 * the move at first contact, and a locked player is kept on screen.
	 */
	private void moveWithCollision(boolean collide) {
		if (this.deltaX != 0 || this.deltaY != 0) {
			int[] box = new int[4];
			int[] hitBox = getHitBox();
			int startX = this.deltaX;
			int startY = this.deltaY;
			int attempt = 0;
			// try the full step, then only horizontal, then only vertical, halving each time
			attempts: while (attempt < 3) {
				if (!collide) {
					position[0] += this.deltaX;
					position[1] += this.deltaY;
					updateBounds();
					return;
				}
				// Starting from double the step lets the first halving test the full step.
				this.deltaX = startX << 1;
				this.deltaY = startY << 1;
				while (true) {
					if (attempt == 0) {
						this.deltaX /= 2;
						this.deltaY /= 2;
					} else if (attempt == 1) {
						this.deltaX /= 2;
						this.deltaY = 0;
					} else if (attempt == 2) {
						this.deltaX = 0;
						this.deltaY /= 2;
					}
					if (this.deltaX != 0 || this.deltaY != 0) {
						box[0] = hitBox[0] + this.deltaX;
						box[1] = hitBox[1] + this.deltaY;
						box[2] = hitBox[2] + this.deltaX;
						box[3] = hitBox[3] + this.deltaY;
						if (isBlocked(box)) {
							continue;
						}
					}
					if (this.deltaX == 0 && this.deltaY == 0) {
						attempt++;
						continue attempts;
					}
					break;
				}
				break;
			}
			// slide around corners when blocked straight on
			if (startX != 0 && this.deltaX == 0 && startY == 0) {
				// The nudge is 307 units, about 1.2 pixels, always to the same side for a given
				// direction (up for rightward moves, down for leftward), and it is dropped if that
				// spot is blocked too.
				this.deltaY = 307 * (startX > 0 ? -1 : 1);
				box[0] = hitBox[0] + this.deltaX;
				box[1] = hitBox[1] + this.deltaY;
				box[2] = hitBox[2] + this.deltaX;
				box[3] = hitBox[3] + this.deltaY;
				if (isBlocked(box)) {
					this.deltaY = 0;
				}
			}
			if (startY != 0 && this.deltaY == 0 && startX == 0) {
				this.deltaX = 307 * (startY > 0 ? -1 : 1);
				box[0] = hitBox[0] + this.deltaX;
				box[1] = hitBox[1] + this.deltaY;
				box[2] = hitBox[2] + this.deltaX;
				box[3] = hitBox[3] + this.deltaY;
				if (isBlocked(box)) {
					this.deltaX = 0;
				}
			}
			// Actor collision: each active actor's kind decides whether it is solid, and kind 1
			// actors stop being solid in state 7. The sweepTest result is used as a 16.16 fraction
			// of the step, as the >> 16 below shows. Actors that already overlap at zero movement
			// are ignored so the two can separate.
			Actor blocker = null;
			int earliest = Integer.MAX_VALUE;
			int[] ownBox = getHitBox();
			for (int k = 0; k < activeCount; k++) {
				Actor other;
				if ((other = activeActors[k]) != this && other != null) {
					boolean solid;
					switch (other.kind) {
						case 0:
							if (other.typeId == 2) {
								solid = (other.flags & 0x800000) == 0;
								break;
							}
							solid = false;
							break;
						case 1:
							if (other.state != 7) {
								solid = true;
								break;
							}
							solid = false;
							break;
						case 2:
							solid = other.animIndex != 3 && other.animIndex != 14 && other.animIndex != 11 && other.animIndex != 12
									&& other.animIndex != 13 && other.animIndex != 10;
							break;
						case 5:
							solid = true;
							break;
						case 8:
							solid = other.animIndex % 6 == 0;
							break;
						case 10:
							solid = true;
							break;
						default:
							solid = false;
							break;
					}
					int hit;
					if (solid && (hit = GameWorld.sweepTest(other.getHitBox(), ownBox, GameWorld.vec(deltaX, deltaY))) >= 0 && hit < earliest
							&& GameWorld.sweepTest(other.getHitBox(), ownBox, GameWorld.vec(0, 0)) < 0) {
						earliest = hit;
						blocker = other;
					}
				}
			}
			// The actor is moved to the contact point and stop zeroes the velocity, so the
			// addition that follows adds nothing.
			if (blocker != null) {
				int[] stopped = new int[4];
				int offX = deltaX * earliest >> 16;
				stopped[0] = ownBox[0] + offX;
				stopped[2] = ownBox[2] + offX;
				int offY = deltaY * earliest >> 16;
				stopped[1] = ownBox[1] + offY;
				stopped[3] = ownBox[3] + offY;
				position[0] += stopped[0] - ownBox[0];
				position[1] += stopped[1] - ownBox[1];
				stop();
			}
			position[0] += this.deltaX;
			position[1] += this.deltaY;
			// Under a follow lock, the player stays within x from lockMinX + 4 to lockMinX + 124
			// pixels and y from lockMinY + 20 to lockMinY + 102 pixels.
			if (GameWorld.followLocked && typeId == 1) {
				if (position[0] < lockMinX + 4 << 8) {
					position[0] = lockMinX + 4 << 8;
				}
				if (position[0] > lockMinX + 128 - 4 << 8) {
					position[0] = lockMinX + 128 - 4 << 8;
				}
				if (position[1] < lockMinY + 24 - 4 << 8) {
					position[1] = lockMinY + 24 - 4 << 8;
				}
				if (position[1] > lockMinY + 102 << 8) {
					position[1] = lockMinY + 102 << 8;
				}
			}
			updateBounds();
		}
	}

	private static boolean isBlocked(int[] box) {
		// A box touching or crossing the map's top or left edge, or reaching its right or bottom
		// edge, counts as blocked before any tile is tested.
		if (box[0] <= 0) {
			return true;
		}
		if (box[1] <= 0) {
			return true;
		}
		// Map tiles are 8 pixels, so mapCols << 3 is the map width in pixels; box edges are
		// 24.8 fixed point, hence >> 8 before the divide by 8.
		if (box[2] >> 8 >= GameWorld.mapCols << 3) {
			return true;
		}
		if (box[3] >> 8 >= GameWorld.mapRows << 3) {
			return true;
		}
		int left = (box[0] >> 8) / 8;
		int top = (box[1] >> 8) / 8;
		int right = (box[2] >> 8) / 8;
		int bottom = (box[3] >> 8) / 8;
		for (int row = top; row <= bottom; row++) {
			for (int column = left; column <= right; column++) {
				if (!GameWorld.isWalkable(column, row)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Applies damage with type rules. The player and typeId 38 are immune while climbing, dashing
	 * or grabbing. Enemies take only positive amounts; a chasing (state 10) typeId 100 or 109
	 * takes ordinary amounts only when randomRange(1, 11) gives 1 or less, while 99999, 201, 3000,
	 * 300 and 90001 always land. An unalerted enemy away from the wanderer dies at once, except
	 * typeId 101, which only loses the amount. Other actors lose health, and typeIds 36 and 45
	 * explode once it drops below 0.
	 */
	private void damage(int amount) {
		if (typeId != 1 && typeId != 38 || state != 153 && state != 141 && state != 146) {
			if (typeId >= 100 && typeId <= 110) {
				if (amount > 0 && (typeId != 100 && typeId != 109 || amount == 99999 || amount == 201 || amount == 3000 || amount == 300
						|| amount == 90001 || state != 10 || GameWorld.randomRange(1, 11) <= 1) && health > 0) {
					if (alertTimer <= 0 && !nearWanderer()) {
						if (typeId == 101) {
							health -= amount;
						} else {
							health = 0;
						}
						// Amount 90001 counts as a silent kill; everything else counts as a normal
						// kill.
						if (amount == 90001) {
							GameWorld.silentKills++;
						} else {
							GameWorld.killCount++;
						}
					} else {
						health -= amount;
						if (health < 0) {
							health = 0;
							if (amount == 90001) {
								GameWorld.silentKills++;
							} else {
								GameWorld.killCount++;
							}
						}
					}
					// Once the watched actor is dead, the follow lock ends and the held actor id
					// is enabled.
					if (watchedId != -1 && actorsById[watchedId] != null && actorsById[watchedId].health <= 0) {
						GameWorld.followLocked = false;
						enable(pendingActorId);
						pendingActorId = -1;
					}
					dirty = true;
				}
				return;
			}
			if (health > 0) {
				health -= amount;
				if (health < 0) {
					health = 0;
					switch (typeId) {
						case 36:
						case 45:
							spawnExplosion(position[0], position[1], 0, 300);
							deactivate();
							break;
						default:
							break;
					}
				}
				if (amount >= 0) {
					dirty = true;
				}
			}
		}
	}

	/**
	 * Advances the animation by one tick. Each frame lasts its duration in ticks: with duration 3,
	 * frameTick goes 1, 2, and the frame changes on the third tick. A duration of 0 freezes the
	 * frame. Past the last frame, animDone is set and the animation loops to 0 or holds the last
	 * frame.
	 */
	final void animate() {
		if (sprite == null) {
			return;
		}
		if (frameTick < 0) {
			return;
		}
		int duration;
		if ((duration = sprite.getFrameDuration(animIndex, frameIndex)) == 0) {
			return;
		}
		frameTick++;
		if (duration > frameTick) {
			return;
		}
		frameTick = 0;
		frameIndex++;
		if (frameIndex >= sprite.getFrameCount(animIndex)) {
			animDone = true;
			if (holdLastFrame) {
				frameIndex--;
				return;
			}
			frameIndex = 0;
		}
	}

	/**
	 * Restarts only when the index changes, so calling it every tick with the same index keeps the
	 * animation running.
	 */
	public final void setAnim(int animIndex) {
		if (animIndex != this.animIndex) {
			this.animIndex = animIndex;
			frameIndex = 0;
			frameTick = 0;
			animDone = false;
		}
		updateBounds();
	}

	/**
	 * Sprites hold five facings per base animation, 0 to 4; facings 5 to 7 reuse 3 to 1, mirrored
	 * via flag 1. Example: base 5 with facing 6 plays animation 7 mirrored.
	 */
	private void setDirectionalAnim(int base) {
		int anim = base;
		// When carrying, animations are offset by carryAnimOffset; anything past 77 falls back to
		// 63.
		if (typeId == 1 && carrying && (anim += carryAnimOffset) > 77) {
			anim = 63;
		}
		baseAnim = anim;
		int facingAnim;
		if (direction < 5) {
			facingAnim = anim + direction;
			flags = GameWorld.clearFlag(flags, 1);
		} else {
			facingAnim = anim + (8 - direction);
			flags = GameWorld.setFlag(flags, 1);
		}
		setAnim(facingAnim);
	}

	/**
	 * Same facing mapping as setDirectionalAnim, but without the carry offset and without updating
	 * baseAnim.
	 */
	private void setMirroredAnim(int base) {
		int dir;
		if ((dir = this.direction) > 4) {
			dir = 8 - dir;
			flags |= 1;
		} else {
			flags &= ~1;
		}
		setAnim(base + dir);
	}

	private static boolean overlaps(Actor actor, int[] box) {
		// Inclusive on all four sides, so an actor whose bounds only touch the box edge counts as
		// overlapping.
		if (actor.bounds[0] <= box[2] && actor.bounds[2] >= box[0] && actor.bounds[1] <= box[3] && actor.bounds[3] >= box[1]) {
			return true;
		}
		return false;
	}

	/**
	 * True on the last tick of the last frame, or on any tick of a last frame whose duration is 0.
	 * This matches animate, where frameTick equal to duration - 1 is the tick before the wrap.
	 */
	final boolean isAnimFinished() {
		if (frameIndex != sprite.getFrameCount(animIndex) - 1) {
			return false;
		}
		int duration;
		if ((duration = sprite.getFrameDuration(animIndex, frameIndex)) != 0 && frameTick != duration - 1) {
			return false;
		}
		return true;
	}

	/**
	 * Eight-way direction to a point. slopeY and slopeX are dy/dx and dx/dy times 128, and 309/128
	 * is about 2.41. A point counts as diagonal when neither ratio exceeds that, and as
	 * axis-aligned otherwise. Example: dx 100, dy 30 gives slopeY 38 and slopeX 426, so direction
	 * 2. A zero offset keeps the current facing.
	 */
	private int directionTo(int x, int y, boolean unused) {
		int dx = x - position[0];
		int dy = y - position[1];
		int slopeY = dx == 0 ? 0 : (dy << 7) / dx;
		int slopeX = dy == 0 ? 0 : (dx << 7) / dy;
		if (dx == 0 && dy == 0) {
			return direction;
		}
		if (dx != 0 && slopeY <= 309 && slopeY >= -309) {
			if (dy != 0 && slopeX <= 309 && slopeX >= -309) {
				if (dx > 0) {
					return dy > 0 ? 3 : 1;
				}
				return dy > 0 ? 5 : 7;
			}
			return dx > 0 ? 2 : 6;
		}
		return dy > 0 ? 4 : 0;
	}

	// approximate distance without a square root
	private static int distance(int x1, int y1, int x2, int y2) {
		// Takes the larger axis plus 110/256 of the smaller one squared over the larger. Example:
		// 30, 40 gives 40 + (900 * 110 / 40 >> 8) = 40 + 9 = 49, against an exact 50. The long
		// product avoids overflow for fixed-point inputs.
		int dx = x1 - x2;
		int dy = y1 - y2;
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		if (dy >= dx) {
			if (dy == 0) {
				return 0;
			}
			return dy + (int) ((long) dx * dx * 110 / dy >> 8);
		}
		if (dx == 0) {
			return 0;
		}
		return dx + (int) ((long) dy * dy * 110 / dx >> 8);
	}

	private void setSpeed(int moveSpeed) {
		this.moveSpeed = moveSpeed;
		// dirVectors are scaled by 256, so dividing by 256 leaves moveSpeed as the step
		// length in fixed point; 1280 is 5 pixels per tick straight and about 3.5 per axis on a
		// diagonal.
		deltaX = GameWorld.dirVectors[direction][0] * this.moveSpeed / 256;
		deltaY = GameWorld.dirVectors[direction][1] * this.moveSpeed / 256;
	}

	/**
	 * Rebuilds bounds from the position when it has changed. Actors without a sprite get a config
	 * box (typeId 13) or a 2-unit box. typeIds 22, 25, 44 and 36 use fixed offsets, typeIds 38 and
	 * 41 use half-extents from config, and the rest use the sprite's current frame, animation or
	 * module box moved to the position.
	 */
	private void updateBounds() {
		if (lastX == position[0] && lastY == position[1]) {
			return;
		}
		lastX = position[0];
		lastY = position[1];
		if (sprite == null) {
			if (typeId == 13) {
				setHalfExtents(config[1], config[2]);
				return;
			}
			bounds[0] = position[0] - 1;
			bounds[1] = position[1] - 1;
			bounds[2] = position[0] + 1;
			bounds[3] = position[1] + 1;
			return;
		}
		if (typeId != 25 && typeId != 22) {
			if (typeId == 44) {
				setBoxOffsets(boxOffsetsMedium);
				return;
			}
			if (typeId == 36) {
				setBoxOffsets(boxOffsetsZero);
				return;
			}
			if (typeId == 38) {
				setHalfExtents(config[0], config[1]);
				return;
			}
			if (typeId == 41) {
				setHalfExtents(config[2], config[3]);
				return;
			}
			if (frameTick >= 0) {
				sprite.getFrameBounds(bounds, animIndex, frameIndex, 0, 0, flags, 0, 0);
			} else if (animIndex >= 0) {
				sprite.getAnimationBounds(bounds, animIndex, 0, 0);
			} else if (frameIndex >= 0) {
				sprite.getModuleBounds(bounds, animIndex, 0, 0, flags, 0, 0);
			}
			bounds[0] = bounds[0] + position[0];
			bounds[1] = bounds[1] + position[1];
			bounds[2] = bounds[2] + position[0];
			bounds[3] = bounds[3] + position[1];
			return;
		}
		setBoxOffsets(boxOffsetsSmall);
	}

	/**
	 * Collision box. The player, enemies and typeId 9 use the small feet box from hitBoxOffsets. A
	 * carrying player's box widens by 8 pixels each side when moving sideways, or 3 otherwise, and
	 * extends 4 pixels down. Explosions use the blast box and typeId 2 a zero box; all other
	 * actors return their live bounds, which callers must not modify.
	 */
	private int[] getHitBox() {
		if (typeId != 1 && typeId != 100 && typeId != 109 && typeId != 9 && typeId != 101) {
			if (typeId == 24) {
				scratchBox[0] = position[0] + (blastBoxOffsets[0] << 8);
				scratchBox[1] = position[1] + (blastBoxOffsets[1] << 8);
				scratchBox[2] = position[0] + (blastBoxOffsets[2] << 8);
				scratchBox[3] = position[1] + (blastBoxOffsets[3] << 8);
				return scratchBox;
			}
			if (typeId == 2) {
				scratchBox[0] = 0;
				scratchBox[1] = 0;
				scratchBox[2] = 0;
				scratchBox[3] = 0;
				return scratchBox;
			}
			return bounds;
		}
		scratchBox[0] = position[0] + (hitBoxOffsets[0] << 8);
		scratchBox[1] = position[1] + (hitBoxOffsets[1] << 8);
		scratchBox[2] = position[0] + (hitBoxOffsets[2] << 8);
		scratchBox[3] = position[1] + (hitBoxOffsets[3] << 8);
		if (typeId == 1 && carrying) {
			if (inputDirection != 0 && inputDirection != 4) {
				scratchBox[0] = position[0] + (hitBoxOffsets[0] - 8 << 8);
				scratchBox[1] = position[1] + (hitBoxOffsets[1] << 8);
				scratchBox[2] = position[0] + (hitBoxOffsets[2] + 8 << 8);
				scratchBox[3] = position[1] + (hitBoxOffsets[3] + 4 << 8);
			} else {
				scratchBox[0] = position[0] + (hitBoxOffsets[0] - 3 << 8);
				scratchBox[2] = position[0] + (hitBoxOffsets[2] + 3 << 8);
				scratchBox[3] = position[1] + (hitBoxOffsets[3] + 4 << 8);
			}
		}
		return scratchBox;
	}

	/**
	 * Inclusive overlap, so boxes that share an edge intersect.
	 */
	static boolean intersects(int[] first, int[] second) {
		if (first[0] > second[2]) {
			return false;
		}
		if (first[2] < second[0]) {
			return false;
		}
		if (first[1] > second[3]) {
			return false;
		}
		if (first[3] < second[1]) {
			return false;
		}
		return true;
	}

	private static boolean containsPoint(int x, int y, int[] box) {
		if (x < box[0]) {
			return false;
		}
		if (x > box[2]) {
			return false;
		}
		if (y < box[1]) {
			return false;
		}
		if (y > box[3]) {
			return false;
		}
		return true;
	}

	/**
	 * Resolves one attack. If a wall lies on the trace from attacker to target, an impact appears
	 * where the line stops. A target in cover (the player in cover, or an enemy with flag 16) with
	 * a tile on the mode-8 trace is also protected, provided it is an enemy, or a player who faces
	 * the attacker or is moving along cover; the impact is then traced from the target's side.
	 * Otherwise the hit may still miss before damage is applied.
	 */
	private void attack(Actor target, int amount) {
		if (!GameWorld.traceLine(position[0] >> 8, position[1] >> 8, target.position[0] >> 8, target.position[1] >> 8, 4, scratchPoint)) {
			scratchPoint[0] = scratchPoint[0] << 8;
			scratchPoint[1] = scratchPoint[1] << 8;
			spawnImpact(0, scratchPoint, true);
			return;
		}
		if (target != null) {
			if ((target.typeId == 1 ? inCover : target.typeId >= 100 && target.typeId <= 110 ? GameWorld.hasFlag(target.flags, 16) : false)
					&& !GameWorld.traceLine(position[0] >> 8, position[1] >> 8, target.position[0] >> 8, target.position[1] >> 8, 8, scratchPoint)
					&& (target.typeId != 1 || target.canSee(position, 0, false, true) || target.state == 137 || target.state == 138)) {
				GameWorld.traceLine(target.position[0] >> 8, target.position[1] >> 8, position[0] >> 8, position[1] >> 8, 8, scratchPoint);
				scratchPoint[0] = scratchPoint[0] << 8;
				scratchPoint[1] = scratchPoint[1] << 8;
				spawnImpact(0, scratchPoint, true);
				return;
			}
			boolean hits = true;
			// The player's shots at a moving typeId 100 miss whenever randomRange(0, 100) returns
			// more than 30. During the tutorial, shots at enemies miss unless the shooter is near
			// a wanderer.
			if (typeId == 1 && target.typeId == 100 && (target.deltaX != 0 || target.deltaY != 0) && GameWorld.randomRange(0, 100) > 30) {
				hits = false;
			}
			if (GameWorld.objectivesDone < 2 && tutorialActive && GameWorld.stage == 0 && (target.typeId == 100 || target.typeId == 109)) {
				hits = false;
				if (nearWanderer()) {
					hits = true;
				}
			}
			if (hits) {
				target.receiveDamage(this, amount);
			}
		}
	}

	/**
	 * Range is checked unless skipRange is set. The facing test passes for the facing direction
	 * and its two neighbours, so facing 2 sees points in directions 1, 2 and 3.
	 */
	private boolean canSee(int[] point, int range, boolean ignoreFacing, boolean skipRange) {
		if (!skipRange && !GameWorld.isWithin(position, point, range)) {
			return false;
		}
		if (ignoreFacing) {
			return true;
		}
		int toPoint = GameWorld.directionBetween(point, position);
		int facing = this.direction;
		if (facing != toPoint && (facing + 8 - 1) % 8 != toPoint && (facing + 1) % 8 != toPoint) {
			return false;
		}
		return true;
	}

	/**
	 * Places an impact effect (kind 8, typeId 30) at the point; it plays once and is removed by
	 * updateEffect.
	 */
	private void spawnImpact(int variant, int[] point, boolean spread) {
		scratchPoint[0] = point[0];
		scratchPoint[1] = point[1];
		addEffect(new Actor(8, 0, scratchPoint[0], scratchPoint[1], 0, 30));
	}

	/**
	 * States 1 and 2 each step to the next animation.
	 */
	private void setBarrelState(int state) {
		switch (state) {
			case 1:
				setAnim(animIndex + 1);
				break;
			case 2:
				setAnim(animIndex + 1);
				break;
			default:
				break;
		}
		this.state = state;
	}

	/**
	 * typeId 45: a hit that empties its health plays a sound and the next animation; when that
	 * ends, it enters state 2 and drops behind other actors with layer -1.
	 */
	private void updateBarrel() {
		switch (state) {
			case 0:
				if (dirty) {
					if (health == 0) {
						GameWorld.playSound(1);
						setBarrelState(1);
					}
					dirty = false;
					return;
				}
				break;
			case 1:
				if (isAnimFinished()) {
					setBarrelState(2);
					return;
				}
				break;
			case 2:
				timer = -1;
				break;
			default:
				break;
		}
	}

	/**
	 * Launches a grenade effect from the thrower: the start x is shifted by the facing's
	 * spawnOffsets entry in pixels, and the target is in fixed point. After landing, the fuse
	 * advances 18 per tick for the player and 10 for others, so the grenade explodes 6 or 10 ticks
	 * later.
	 */
	private void throwGrenade(int x, int y, int targetX, int targetY, int dir) {
		Actor grenade;
		(grenade = new Actor(5, 8, x, y, 0, 23)).tweenData = new int[6];
		grenade.tweenData[1] = x;
		grenade.tweenData[2] = y;
		grenade.owner = this;
		if (dir < 5) {
			grenade.tweenData[1] += spawnOffsets[dir << 1] << 8;
		} else {
			grenade.tweenData[1] += spawnOffsets[(byte) (8 - dir) << 1] << 8;
		}
		grenade.position[0] = grenade.tweenData[1];
		grenade.position[1] = grenade.tweenData[2];
		grenade.tweenData[3] = targetX;
		grenade.tweenData[4] = targetY;
		if (typeId == 1) {
			grenade.tweenData[5] = 18;
		} else {
			grenade.tweenData[5] = 10;
		}
		addEffect(grenade);
		grenade.state = 3;
	}

	private void updateGrenade() {
		if (state == 3) {
			// flight along a parabola
			tweenData[0] += 10;
			position[0] = tweenData[1] + (tweenData[3] - tweenData[1]) * tweenData[0] / 100;
			position[1] = tweenData[2] + (tweenData[4] - tweenData[2]) * tweenData[0] / 100;
			position[1] -= 2500 - (50 - tweenData[0]) * (50 - tweenData[0]);
			if (tweenData[0] == 100) {
				state = 0;
				tweenData[0] = 0;
				return;
			}
		} else {
			// On the ground, the fuse counts up to 100 and the grenade then explodes with 201
			// damage.
			tweenData[0] += tweenData[5];
			if (tweenData[0] >= 100) {
				spawnExplosion(position[0], position[1], 0, 201);
				GameWorld.playSound(1);
				alive = false;
			}
		}
	}

	/**
	 * Explosion effect with its damage in attributes[0], plus a screen shake and a noise that
	 * enemies can hear.
	 */
	private static void spawnExplosion(int x, int y, int anim, int amount) {
		Actor explosion;
		(explosion = new Actor(3, anim, x, y, 0, 24)).attributes[0] = amount;
		GameWorld.startShake(8);
		addEffect(explosion);
		makeNoise(explosion);
	}

	/**
	 * On frame 1 the explosion pushes a trail actor into the ten-slot history and switches the
	 * camera from mode 2 to 3. On frame 2 it damages each active actor with health whose bounds
	 * meet the blast box. Both happen on every tick the animation spends on that frame. A climbing
	 * or dashing player or typeId 38 in the box ends the damage pass.
	 */
	private void updateExplosion() {
		if (isAnimFinished()) {
			alive = false;
			return;
		}
		if (1 == frameIndex) {
			if (trailActors[0] != null) {
				trailActors[0].deactivate();
			}
			for (int k = 0; k < 9; k++) {
				trailActors[k] = trailActors[k + 1];
			}
			trailActors[9] = new Actor(3, 1, position[0], position[1], 0, 40);
			addEffect(trailActors[9]);
			if (GameWorld.cameraMode == 2) {
				GameWorld.setCameraMode(3);
				return;
			}
		} else if (2 == frameIndex) {
			int amount = attributes[0];
			updateBounds();
			for (int k = 0; k < activeCount; k++) {
				Actor other;
				if ((other = activeActors[k]) != null && other.health > 0 && intersects(getHitBox(), other.bounds)) {
					if ((other.typeId == 1 || other.typeId == 38) && (other.state == 141 || other.state == 153)) {
						return;
					}
					other.damage(amount);
				}
			}
		}
	}

	/**
	 * Enables the actors whose ids are in config[from] to config[6]; negative ids and empty slots
	 * are skipped.
	 */
	private void showLinked(int from, int unused) {
		for (int k = from; k <= 6; k++) {
			int linked;
			if ((linked = config[k]) >= 0 && actorsById[linked] != null) {
				actorsById[linked].alive = true;
			}
		}
	}

	/**
	 * Disables the actors whose ids are in config[1] to config[to].
	 */
	private void hideLinked(int unused, int to) {
		for (int k = 1; k <= to; k++) {
			int linked;
			if ((linked = config[k]) >= 0 && actorsById[linked] != null) {
				actorsById[linked].alive = false;
			}
		}
	}

	/**
	 * Level trigger selected by config[0], over an area starting at the bounds origin, config[7]
	 * by config[8] pixels. It fires once and deactivates, except that modes 11 and 15 wait while a
	 * message shows, modes 12 and 14 wait until the focus actor enters, and mode 13 waits until
	 * linked actors 1 and 2 have no health. Unknown modes deactivate at once. In modes 10, 11 and
	 * 14, slot 3 is hidden and then shown, so it ends enabled.
	 */
	private void updateTrigger() {
		boolean finished = true;
		int[] area;
		(area = new int[4])[0] = bounds[0];
		area[1] = bounds[1];
		area[2] = bounds[0] + (config[7] << 8);
		area[3] = bounds[1] + (config[8] << 8);
		int mode;
		if ((mode = config[0]) == 9) {
			hideLinked(1, 6);
		} else if (mode == 8) {
			showLinked(1, 6);
		} else if (mode == 10) {
			hideLinked(1, 3);
			showLinked(3, 6);
		} else if (mode == 11) {
			if (!GameWorld.messageActive) {
				hideLinked(1, 3);
				showLinked(3, 6);
				GameWorld.objectivesDone++;
				// The objective counter goes up before scoring, so the objective just reached
				// scores objectiveRewards[objectivesDone - 1] times 50.
				GameWorld.score += GameWorld.objectiveRewards[GameWorld.objectivesDone - 1] * 50;
				GameWorld.showScoreScreen();
				finished = true;
			} else {
				finished = false;
			}
		} else if (mode == 12) {
			if (intersects(area, focusActor.bounds)) {
				showLinked(1, 6);
				finished = true;
			} else {
				finished = false;
			}
		} else if (mode == 14) {
			if (intersects(area, focusActor.bounds)) {
				hideLinked(1, 3);
				showLinked(3, 6);
				GameWorld.objectivesDone++;
				GameWorld.score += GameWorld.objectiveRewards[GameWorld.objectivesDone - 1] * 50;
				GameWorld.showScoreScreen();
				finished = true;
			} else {
				finished = false;
			}
		} else if (mode == 15) {
			if (!GameWorld.messageActive) {
				GameWorld.showLevelComplete();
				finished = true;
			} else {
				finished = false;
			}
		} else if (mode == 13) {
			finished = false;
			boolean anyAlive = false;
			for (int k = 1; k < 3; k++) {
				int linked;
				if ((linked = config[k]) >= 0 && actorsById[linked] != null && actorsById[linked].health != 0) {
					anyAlive = true;
				}
			}
			if (!anyAlive) {
				showLinked(3, 6);
				finished = true;
			}
		}
		if (finished) {
			deactivate();
		}
	}

	/**
	 * Zones touched by the focus actor. Mode 9 calls captureState and deactivates; mode 10 calls
	 * showLevelComplete. Mode 14 applies its config fields: [6], [7] indicator point; [8] actor to
	 * enable, otherwise stored in pendingActorId; [9] one-shot; [10] to [13] conversation; [14]
	 * objective popup; [15], [16] follow lock and watched actor; [17] fade; [3] to [5] level
	 * intro. A mode 14 zone without the one-shot flag repeats every tick.
	 */
	private void updateZone() {
		if (config[0] == 9) {
			if (intersects(bounds, focusActor.bounds)) {
				GameWorld.hintPending = true;
				deactivate();
				GameWorld.captureState();
			}
			return;
		}
		if (config[0] == 10) {
			if (intersects(bounds, focusActor.bounds)) {
				GameWorld.showLevelComplete();
				deactivate();
				return;
			}
		} else if (config[0] == 14 && intersects(bounds, focusActor.bounds)) {
			if (GameWorld.soundOn) {
				GameWorld.playSound(4);
			}
			indicatorX = config[6];
			indicatorY = config[7];
			if (config[8] > 0 && config[18] <= 0) {
				actorsById[config[8]].alive = true;
			} else {
				pendingActorId = config[8];
			}
			if (config[9] == 1) {
				actorsById[id].alive = false;
				forceUpdate = true;
			}
			if (config[10] >= 0) {
				System.out.println("----------------> show conversation id = " + config[10]);
				if (GameWorld.newGameStarted && GameWorld.stage == 0 && config[10] == 0) {
					GameWorld.messageActive = false;
				} else {
					GameWorld.messageActive = true;
				}
				GameWorld.msgRedraw = true;
				GameWorld.msgFirstLine = config[10];
				GameWorld.msgLastLine = config[11];
				GameWorld.msgSpeakerA = config[12];
				GameWorld.msgSpeakerB = config[13];
				GameWorld.msgLine = GameWorld.msgFirstLine;
				GameWorld.msgSpeaker = GameWorld.msgSpeakerA;
				if (config[10] == 16 && GameWorld.stage == 0) {
					tutorialActive = false;
				}
			}
			if (config[14] > 0) {
				GameWorld.objectivePopup = true;
				if ((GameWorld.newObjectiveId = config[14]) == 72) {
					GameWorld.flashMessage = true;
				}
			}
			if (config[15] > 0) {
				GameWorld.followLocked = true;
				watchedId = config[16];
				lockMinX = GameWorld.cameraX;
				lockMinY = GameWorld.cameraY;
			}
			if (config[17] > 0) {
				GameWorld.fadeOut = true;
				GameWorld.transition = 64;
			}
			if (config[3] > 0) {
				GameWorld.levelIntroPending = true;
				GameWorld.levelNumber = config[4];
				GameWorld.introTextId = config[5];
			}
		}
	}

	/**
	 * Box centred on the position, with half-sizes in pixels.
	 */
	private void setHalfExtents(int halfWidth, int halfHeight) {
		bounds[0] = position[0] - (halfWidth << 8);
		bounds[1] = position[1] - (halfHeight << 8);
		bounds[2] = position[0] + (halfWidth << 8);
		bounds[3] = position[1] + (halfHeight << 8);
	}

	/**
	 * New stat block with a full clip and total from the weapon row, and every flag and counter at
	 * 0.
	 */
	private static int[] createStats(int type) {
		int[] stats;
		(stats = new int[10])[0] = type;
		stats[1] = weaponStats[type][2];
		stats[2] = weaponStats[type][3];
		stats[3] = 0;
		stats[4] = 0;
		stats[5] = 0;
		stats[6] = 0;
		stats[7] = 0;
		stats[8] = 0;
		return stats;
	}

	private static int statValue(int[] stats, int column) {
		int type = stats[0];
		return weaponStats[type][column];
	}

	/**
	 * Tries to spend one shot and returns whether it may fire. It fails when out of ammo. With an
	 * empty clip it calls reload, which counts its wait, and fails. It also fails for a shot
	 * within the weapon's minimum gap. Otherwise the cost goes into the spent counters, clip and
	 * total are recomputed from them, the empty flags are set, and the shot frame is stored.
	 */
	private static boolean useShot(int[] stats) {
		if (stats == null) {
			return false;
		}
		if (stats[4] == 1) {
			return false;
		}
		if (stats[3] == 1) {
			reload(stats);
			return false;
		}
		int type = stats[0];
		// weaponStats column 0 is the minimum ticks between shots.
		if (GameWorld.frameTick - stats[5] < weaponStats[type][0]) {
			return false;
		}
		// Ammo is kept as encoded spent counters in [7],[8] and turned back into remaining clip
		// [1] and total [2]; shots cost no ammo in the tutorial
		// (tutorialActive, stage 0, fewer than two objectives done).
		if (GameWorld.objectivesDone >= 2 || !tutorialActive || GameWorld.stage != 0) {
			int cost = weaponStats[type][5];
			stats[7] += cost;
			stats[8] += cost;
			int usedClip = GameWorld.fromFixed(stats[7]);
			int usedTotal = GameWorld.fromFixed(stats[8]);
			stats[1] = weaponStats[type][2] - usedClip;
			stats[2] = weaponStats[type][3] - usedTotal;
		}
		if (stats[1] <= 0) {
			stats[3] = 1;
			stats[1] = 0;
		}
		if (stats[2] <= 0) {
			stats[4] = 1;
			stats[2] = 0;
		}
		stats[5] = GameWorld.frameTick;
		return true;
	}

	/**
	 * The clip is empty but ammo remains.
	 */
	private static boolean needsReload(int[] stats) {
		if (stats[3] == 1 && stats[4] == 0) {
			return true;
		}
		return false;
	}

	private static boolean isEmpty(int[] stats) {
		if (stats[4] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Refills the clip from the total once the wait is over. The clip takes its full size, or what
	 * remains of the total if that is less, and the spent counters are rewritten so the next
	 * useShot recomputes the same numbers. The total includes the clip, so it does not drop on
	 * reload.
	 */
	private static boolean reload(int[] stats) {
		if (stats[4] == 1) {
			return false;
		}
		int type = stats[0];
		// Reload waits weaponStats[type][6] calls, counting in stats[6], before refilling; it
		// returns true only on the call that refills.
		if (stats[6] < weaponStats[type][6]) {
			stats[6]++;
			return false;
		}
		if (stats[2] < weaponStats[type][2]) {
			stats[1] = stats[2];
		} else {
			stats[1] = weaponStats[type][2];
		}
		stats[7] = GameWorld.toFixed(weaponStats[type][2] - stats[1]);
		stats[8] = GameWorld.toFixed(weaponStats[type][3] - stats[2]);
		stats[3] = 0;
		stats[6] = 0;
		return true;
	}

	/**
	 * Adds ammo and clears both empty flags. Slot 2 (grenades) adds to both clip and total and
	 * caps both at row 2's column 3, which is 999. Other slots add only to the total, capped so
	 * that the reserve beyond the clip stays within column 3 minus column 2. The spent counters
	 * are rewritten to match.
	 */
	private static boolean addAmmo(int[] stats, int amount, int slot) {
		if (stats != null) {
			int type = stats[0];
			switch (slot) {
				case 2:
					stats[1] += amount;
					stats[2] += amount;
					// Slot 2 caps against row 2 of weaponStats rather than the stat block's own
					// type row.
					if (stats[2] > weaponStats[slot][3]) {
						stats[1] = weaponStats[slot][3];
						stats[2] = weaponStats[slot][3];
					}
					break;
				default:
					if (stats[2] - stats[1] + amount > weaponStats[type][3] - weaponStats[type][2]) {
						stats[2] = weaponStats[type][3] - weaponStats[type][2] + stats[1];
						break;
					}
					stats[2] += amount;
					break;
			}
			stats[3] = 0;
			stats[4] = 0;
			stats[7] = GameWorld.toFixed(weaponStats[type][2] - stats[1]);
			stats[8] = GameWorld.toFixed(weaponStats[type][3] - stats[2]);
			return true;
		}
		return false;
	}

	/**
	 * Pickup touched by the focus actor: 22 gives one grenade, 25 heals 30, and 44 adds 30 rounds;
	 * the pickup is then removed.
	 */
	private void updatePickup() {
		if (intersects(getHitBox(), focusActor.getHitBox())) {
			switch (typeId) {
				case 22:
					focusActor.addSupply(1, 2);
					break;
				case 25:
					focusActor.heal(healAmounts[0]);
					break;
				case 44:
					focusActor.addSupply(30, 0);
					break;
				default:
					break;
			}
			deactivate();
		}
	}

	/**
	 * Crosshair of four triangles around the target. The low byte of direction is a pulse radius
	 * that shrinks to 4/5 on each draw, starting from the 50 that setTarget sets. The gap is the
	 * larger of the pulse and health >> 8 (10 after updateCursor), minus 3, so it closes from 47
	 * to 7 pixels. Bit 0x100, which fire sets together with a pulse of 15 via 271, flashes white
	 * for one draw. Targets other than typeId 45 get a 10-pixel health bar 30 pixels above them.
	 */
	private void drawCrosshair(Graphics graphics, int cameraX, int cameraY) {
		if (!GameWorld.messageActive) {
			int screenX = (position[0] >> 8) - cameraX;
			int screenY = (position[1] >> 8) - cameraY;
			if (currentTarget.typeId == 45) {
				screenX += 8;
			}
			int pulse = direction & 0xff;
			int size = Math.max(health >> 8, pulse);
			direction = direction & ~0xff | (pulse << 2) / 5;
			graphics.setClip(0, 13, 128, 102);
			graphics.setColor((direction & 0x100) == 0 ? healthColor : 16777215);
			direction &= ~0x100;
			size -= 3;
			graphics.fillTriangle(screenX, screenY - size, screenX - 3, screenY - size - 3, screenX + 3, screenY - size - 3);
			graphics.fillTriangle(screenX + size, screenY, screenX + size + 3, screenY - 3, screenX + size + 3, screenY + 3);
			graphics.fillTriangle(screenX, screenY + size, screenX - 3, screenY + size + 3, screenX + 3, screenY + size + 3);
			graphics.fillTriangle(screenX - size, screenY, screenX - size - 3, screenY - 3, screenX - size - 3, screenY + 3);
			if (currentTarget != null && currentTarget.typeId != 45) {
				int lift = currentTarget.typeId == 45 ? 20 : 30;
				int barX = (currentTarget.position[0] >> 8) - cameraX - 5;
				int barY = (currentTarget.position[1] >> 8) - cameraY - lift;
				GameWorld.drawBar(GameWorld.gfx, barX, barY, 10 * currentTarget.health / currentTarget.maxHealth, 16711680);
			}
		}
	}

	/**
	 * Moves the cursor colour by colorStep and reverses at colorFrom and maxHealth, making it
	 * pulse. scrollOffset grows by 2 per tick up to the player's colorStep. health is pinned at
	 * 2560, so the crosshair gap bottoms out at 10 pixels.
	 */
	private void updateCursor() {
		healthColor += colorStep;
		if (healthColor >= maxHealth) {
			healthColor = maxHealth;
			colorStep = -colorStep;
		} else if (healthColor <= colorFrom) {
			healthColor = colorFrom;
			colorStep = -colorStep;
		}
		scrollOffset += 2;
		if (player != null && scrollOffset > player.colorStep) {
			scrollOffset = player.colorStep;
		} else if (scrollOffset < 0) {
			scrollOffset = 0;
		}
		health = 2560;
	}

	/**
	 * Chooses the cursor colour band from this target's health percentage (above 75, above 50,
	 * above 25, or lower) and starts the pulse at the low end of that band.
	 */
	private void updateCursorColor() {
		Actor marker = cursor;
		if (health * 100 / maxHealth > 75) {
			marker.colorFrom = 65492;
			marker.colorStep = 62711;
			marker.maxHealth = 440988;
		} else if (health * 100 / maxHealth > 50) {
			marker.colorFrom = 16449280;
			marker.colorStep = -723711;
			marker.maxHealth = 11975174;
		} else if (health * 100 / maxHealth > 25) {
			marker.colorFrom = 16749824;
			marker.colorStep = -722431;
			marker.maxHealth = 12218374;
		} else {
			marker.colorFrom = 16711723;
			marker.colorStep = -720641;
			marker.maxHealth = 12191268;
		}
		marker.healthColor = marker.colorFrom;
	}

	/**
	 * Becomes the interaction target while the player is within config[0] pixels, measured with
	 * approxDistance on fixed-point offsets.
	 */
	private void updateInteraction() {
		if (GameWorld.approxDistance(position[0] - player.position[0], position[1] - player.position[1]) <= config[0] << 8) {
			interactionTarget = this;
			return;
		}
		interactionTarget = null;
	}

	/**
	 * The player takes any amount; other actors take only positive amounts.
	 */
	private void receiveDamage(Actor source, int amount) {
		if (typeId == 1) {
			damage(amount);
			return;
		}
		if (amount > 0) {
			damage(amount);
		}
	}

	/**
	 * approxDistance works in fixed point, so a range of 4096 is 16 pixels.
	 */
	private boolean isNear(int x, int y, int range) {
		if (GameWorld.approxDistance(position[0] - x, position[1] - y) <= range) {
			return true;
		}
		return false;
	}

	public static void movePlayerToMarker(int index) {
		if (GameWorld.scriptActors[index] != null) {
			player.position[0] = GameWorld.scriptActors[index].position[0];
			player.position[1] = GameWorld.scriptActors[index].position[1];
		}
	}

	/**
	 * Allocates search arrays for a width by height tile grid, one larger in each direction, with
	 * tiles fixed at 8 pixels. It must run before any call to findPath.
	 */
	public static void initPathfinder(int width, int height, int cellWidth, int cellHeight, byte[] tiles) {
		mapWidth = width;
		mapHeight = height;
		tileWidth = 8;
		tileHeight = 8;
		tileData = tiles;
		openHeap = new short[102];
		visitGrid = new byte[width + 1][];
		for (int k = 0; k < width + 1; k++) {
			visitGrid[k] = new byte[height + 1];
		}
		openX = new short[102];
		openY = new short[102];
		parentX = new short[width + 1][];
		for (int k = 0; k < width + 1; k++) {
			parentX[k] = new short[height + 1];
		}
		parentY = new short[width + 1][];
		for (int k = 0; k < width + 1; k++) {
			parentY[k] = new short[height + 1];
		}
		openPriority = new short[102];
		costGrid = new short[width + 1][];
		for (int k = 0; k < width + 1; k++) {
			costGrid[k] = new short[height + 1];
		}
		heuristic = new short[102];
		resetVisitGrid();
	}

	/**
	 * Clears every mark to -128 and restarts the marks at -126 for closed and -127 for open,
	 * values no tile holds yet.
	 */
	private static void resetVisitGrid() {
		for (int x = 0; x < mapWidth + 1; x++) {
			for (int y = 0; y < mapHeight + 1; y++) {
				visitGrid[x][y] = -128;
			}
		}
		visitMark = -126;
		openMark = -126 - 1;
	}

	public static void releasePathfinder() {
		tileData = null;
		openHeap = null;
		visitGrid = null;
		openX = null;
		openY = null;
		parentX = null;
		parentY = null;
		openPriority = null;
		costGrid = null;
		heuristic = null;
	}

	/**
	 * Moves the entry at index up while its priority is at or below its parent's, so ties move up
	 * too.
	 */
	private static void siftUp(int index, short[] heap, short[] priority) {
		for (int k = index; k != 1 && priority[heap[k]] <= priority[heap[k / 2]]; k /= 2) {
			short swap = heap[k / 2];
			heap[k / 2] = heap[k];
			heap[k] = swap;
		}
	}

	/**
	 * tileData is row-major: tile x, y is at y * mapWidth + x.
	 */
	private static boolean isTileFree(int x, int y) {
		if (!GameWorld.hasFlag(tileData[y * mapWidth + x], 8)) {
			return true;
		}
		return false;
	}

	/**
	 * Cost from the start through the neighbour: 10 for a straight step and 14 for a diagonal,
	 * about 10 times the square root of 2.
	 */
	private static short stepCost(int x, int y, int fromX, int fromY) {
		int cost;
		if (Math.abs(x - fromX) == 1 && Math.abs(y - fromY) == 1) {
			cost = 14;
		} else {
			cost = 10;
		}
		return (short) (costGrid[fromX][fromY] + cost);
	}

	private static int pathX(int[] path, int index) {
		// Path entries are x, y pairs, so step index reads index << 1 and the entry after it.
		if (index <= path.length / 2) {
			return path[index << 1];
		}
		return -1;
	}

	private static int pathY(int[] path, int index) {
		if (index <= path.length / 2) {
			return path[(index << 1) + 1];
		}
		return -1;
	}

	// A* search over the tile grid
	private boolean findPath(int[] target) {
		// Results: 1 found, 2 failed, 3 already on the goal tile. Only 1 returns true; it stores
		// the path in lastPath and resets pathState, so followPath starts at the current position
		// and ends exactly at target. The search fails when the start or goal tile is blocked,
		// when the open set runs empty, or after 101 new nodes.
		if (target == null) {
			return false;
		}
		// Positions are fixed point; fromFixed turns them into pixels before dividing by the
		// 8-pixel tile size.
		int startPixelX = GameWorld.fromFixed(position[0]);
		int startPixelY = GameWorld.fromFixed(position[1]);
		int goalPixelX = GameWorld.fromFixed(target[0]);
		int goalPixelY = GameWorld.fromFixed(target[1]);
		short nodeCount = 0;
		short startX = (short) (startPixelX / tileWidth);
		short startY = (short) (startPixelY / tileHeight);
		int goalX = goalPixelX / tileWidth;
		int goalY = goalPixelY / tileHeight;
		int result;
		search: {
			if (startX == goalX && startY == goalY) {
				result = 3;
			} else if (!isTileFree(startX, startY)) {
				result = 2;
			} else if (isTileFree(goalX, goalY)) {
				// visitGrid is marked per search with a pair of byte values (visitMark closed,
				// openMark open) that grows by 2 each search, so the grid is not cleared every
				// time; it is reset once the mark reaches 125, before the byte would overflow.
				if (visitMark >= 125) {
					resetVisitGrid();
				} else {
					openMark = (visitMark += 2) - 1;
				}
				// The start node takes id 1 in the first heap slot.
				costGrid[startX][startY] = 0;
				int openCount = 1;
				openHeap[1] = 1;
				openX[1] = startX;
				openY[1] = startY;
				int outcome;
				while (true) {
					if (openCount == 0) {
						outcome = 2;
						break;
					}
					// Pops the lowest-priority node, marks it closed, moves the last entry to the
					// root, and sifts it down towards the smaller child.
					short currentX = openX[openHeap[1]];
					short currentY = openY[openHeap[1]];
					visitGrid[currentX][currentY] = (byte) visitMark;
					openCount--;
					openHeap[1] = openHeap[openCount + 1];
					int child = 1;
					while (true) {
						int parent = child;
						if (parent * 2 + 1 <= openCount) {
							if (openPriority[openHeap[parent]] >= openPriority[openHeap[parent * 2]]) {
								child = parent * 2;
							}
							if (openPriority[openHeap[child]] >= openPriority[openHeap[parent * 2 + 1]]) {
								child = parent * 2 + 1;
							}
						} else if (parent * 2 <= openCount && openPriority[openHeap[parent]] >= openPriority[openHeap[parent * 2]]) {
							child = parent * 2;
						}
						if (parent == child) {
							break;
						}
						short swap = openHeap[parent];
						openHeap[parent] = openHeap[child];
						openHeap[child] = swap;
					}
					// Expands the eight neighbours that are inside the map, free and not closed.
					// New tiles get a cost, the Manhattan heuristic times 10 and a parent, and are
					// pushed. Tiles already open get a cheaper parent if this route costs less,
					// with a linear search for their heap slot.
					for (int ny = currentY - 1; ny <= currentY + 1; ny++) {
						for (int nx = currentX - 1; nx <= currentX + 1; nx++) {
							if (nx != -1 && ny != -1 && nx != mapWidth && ny != mapHeight && visitGrid[nx][ny] != visitMark && isTileFree(nx, ny)) {
								// diagonal steps need both adjacent tiles free
								boolean passable = true;
								if (nx == currentX - 1) {
									if (ny == currentY - 1) {
										if (!isTileFree(currentX - 1, currentY) || !isTileFree(currentX, currentY - 1)) {
											passable = false;
										}
									} else if (ny == currentY + 1 && (!isTileFree(currentX, currentY + 1) || !isTileFree(currentX - 1, currentY))) {
										passable = false;
									}
								} else if (nx == currentX + 1) {
									if (ny == currentY - 1) {
										if (!isTileFree(currentX, currentY - 1) || !isTileFree(currentX + 1, currentY)) {
											passable = false;
										}
									} else if (ny == currentY + 1 && (!isTileFree(currentX + 1, currentY) || !isTileFree(currentX, currentY + 1))) {
										passable = false;
									}
								}
								if (passable) {
									if (visitGrid[nx][ny] != openMark) {
										if (++nodeCount >= 102) {
											result = 2;
											break search;
										}
										int slot = openCount + 1;
										openHeap[slot] = nodeCount;
										openX[nodeCount] = (short) nx;
										openY[nodeCount] = (short) ny;
										costGrid[nx][ny] = stepCost(nx, ny, currentX, currentY);
										heuristic[openHeap[slot]] = (short) (10 * (Math.abs(nx - goalX) + Math.abs(ny - goalY)));
										openPriority[openHeap[slot]] = (short) (costGrid[nx][ny] + heuristic[openHeap[slot]]);
										parentX[nx][ny] = currentX;
										parentY[nx][ny] = currentY;
										siftUp(slot, openHeap, openPriority);
										openCount++;
										visitGrid[nx][ny] = (byte) openMark;
									} else {
										short cost;
										if ((cost = stepCost(nx, ny, currentX, currentY)) < costGrid[nx][ny]) {
											parentX[nx][ny] = currentX;
											parentY[nx][ny] = currentY;
											costGrid[nx][ny] = cost;
											for (int k = 1; k <= openCount; k++) {
												if (openX[openHeap[k]] == nx && openY[openHeap[k]] == ny) {
													openPriority[openHeap[k]] = (short) (costGrid[nx][ny] + heuristic[openHeap[k]]);
													siftUp(k, openHeap, openPriority);
													break;
												}
											}
										}
									}
								}
							}
						}
					}
					// The search stops as soon as the goal tile is opened, not when it is popped.
					if (visitGrid[goalX][goalY] == openMark) {
						outcome = 1;
						break;
					}
				}
				// Counts the steps back from goal to start through the parent grids, then fills
				// the path from the end, so it runs from the tile after the start up to the goal.
				if (outcome == 1) {
					short walkX = (short) goalX;
					short walkY = (short) goalY;
					int length = 0;
					do {
						short previousX = parentX[walkX][walkY];
						walkY = parentY[walkX][walkY];
						walkX = previousX;
						length++;
					} while (walkX != startX || walkY != startY);
					int[] path = new int[length << 1];
					short stepX = (short) goalX;
					short stepY = (short) goalY;
					int index = length << 1;
					short previousX;
					do {
						index -= 2;
						path[index] = stepX;
						path[index + 1] = stepY;
						previousX = parentX[stepX][stepY];
						stepY = parentY[stepX][stepY];
						stepX = previousX;
					} while (previousX != startX || stepY != startY);
					foundPath = path;
				}
				result = outcome;
			} else {
				result = 2;
			}
		}
		if (result == 1) {
			int[] path = foundPath;
			foundPath = null;
			lastPath = path;
			pathState[0] = -1;
			pathState[1] = 0;
			pathState[2] = 0;
			pathState[3] = position[0];
			pathState[4] = position[1];
			pathState[5] = target[0];
			pathState[6] = target[1];
			return true;
		}
		return false;
	}

	private void updateEffect() {
		if (isAnimFinished()) {
			alive = false;
		}
	}

	private void updateTrail() {
		if (!overlaps(this, GameWorld.viewRect)) {
			deactivate();
		}
	}

	/**
	 * Follower: loses its owner when the owner is dying, and stops when its animation ends or the
	 * owner is gone, staying at the owner's offset meanwhile.
	 */
	private void updateFollower() {
		if (owner != null && owner.state == 7) {
			owner = null;
		}
		if (isAnimFinished() || owner == null) {
			alive = false;
		}
		followOwner();
	}

	/**
	 * Exit: when the focus actor touches it, it sets interaction flag 1, stores itself as
	 * currentExit, and stops the player in exit state 147.
	 */
	private void updateExit() {
		if (alive) {
			if (intersects(bounds, focusActor.getHitBox())) {
				interactionFlags = GameWorld.setFlag(interactionFlags, 1);
				currentExit = this;
				player.state = 147;
				player.setSpeed(0);
				return;
			}
			if (currentExit == this) {
				interactionFlags = GameWorld.clearFlag(interactionFlags, 1);
			}
		}
	}

	/**
	 * With no owner, the follower is parked at 0, 0.
	 */
	private void followOwner() {
		if (owner == null) {
			position[0] = 0;
			position[1] = 0;
		} else {
			position[0] = owner.position[0] + followOffsetX;
			position[1] = owner.position[1] + followOffsetY;
		}
		updateBounds();
	}

	/**
	 * Offsets are fixed point: the first two are measured left and up from the position, the last
	 * two right and down.
	 */
	private void setBoxOffsets(int[] offsets) {
		bounds[0] = position[0] - offsets[0];
		bounds[1] = position[1] - offsets[1];
		bounds[2] = position[0] + offsets[2];
		bounds[3] = position[1] + offsets[3];
	}

	/**
	 * Door: while it touches the focus actor, it sets interaction flags 2 and 8 and becomes the
	 * player's owner, which the action key uses to run its script.
	 */
	private void updateDoor() {
		if (alive && intersects(getHitBox(), focusActor.bounds)) {
			interactionFlags = GameWorld.setFlag(interactionFlags, 2 | 8);
			player.owner = this;
			return;
		}
		interactionFlags = GameWorld.clearFlag(interactionFlags, 2 | 8);
		if (player.owner == this) {
			player.owner = null;
		}
	}

	private void updateTracker() {
		// An actor with no health left is deactivated once it is out of view.
		if (health <= 0) {
			if (!overlaps(this, GameWorld.viewRect)) {
				deactivate();
			}
			return;
		}
		GameWorld.isWithin(position, focusActor.position, config[1] << 11);
	}

	/**
	 * Explodes with 300 damage when the player or an enemy 100 or 109 comes within 2048 units (8
	 * pixels) or covers it with its hitbox.
	 */
	private void updateMine() {
		boolean triggered = false;
		for (int k = 0; k < activeCount; k++) {
			if (activeActors[k] != null && (100 == activeActors[k].typeId || 1 == activeActors[k].typeId || 109 == activeActors[k].typeId)
					&& (GameWorld.isWithin(position, activeActors[k].position, 2048) || containsPoint(position[0], position[1], activeActors[k].getHitBox()))) {
				triggered = true;
				break;
			}
		}
		if (triggered) {
			spawnExplosion(position[0], position[1], 0, 300);
			deactivate();
		}
	}

	/**
	 * Enemies 100 and 109 are hostile unless neutral; for every other type, neutral means hostile.
	 */
	public final boolean isHostile() {
		switch (typeId) {
			case 100:
			case 109:
				if (neutral) {
					return false;
				}
				return true;
			default:
				if (neutral) {
					return true;
				}
				return false;
		}
	}

	/**
	 * Draws an arrow to an off-screen objective at indicatorX, indicatorY. The arrow stays hidden
	 * while the point lies inside cameraBox extended 40 fixed-point units to the left, or within
	 * 40 pixels of the focus actor (dx * dx + dy * dy below 1601). It goes on the screen edge
	 * along the larger offset, with the distance minus 40 shown beside it. dx is focus minus
	 * target, so dx 100 means the target is 100 pixels to the left: a left arrow labelled 60.
	 */
	public static void drawIndicator(Graphics graphics) {
		if (indicatorX >= 0 && indicatorY >= 0 && !GameWorld.messageActive) {
			int targetX = indicatorX << 8;
			int targetY = indicatorY << 8;
			int left = GameWorld.cameraBox[0] - 40;
			int right = GameWorld.cameraBox[2];
			int top = GameWorld.cameraBox[1];
			int bottom = GameWorld.cameraBox[3];
			if (targetX >= left && targetX <= right && targetY >= top && targetY <= bottom) {
				return;
			}
			int dx = (focusActor.position[0] >> 8) - indicatorX;
			int dy = (focusActor.position[1] >> 8) - indicatorY;
			int screenX = (focusActor.position[0] >> 8) - GameWorld.cameraX;
			int screenY = (focusActor.position[1] >> 8) - GameWorld.cameraY;
			if (dx * dx + dy * dy < 1601) {
				return;
			}
			int edgeY;
			// Arrow positions are clamped into the screen margins: y from 16 to 109, x from 7 to
			// 119.
			int arrowY = (edgeY = screenY - dy) < 16 ? 16 : edgeY > 109 ? 109 : edgeY;
			int edgeX;
			int arrowX = (edgeX = screenX - dx) < 7 ? 7 : edgeX > 119 ? 119 : edgeX;
			graphics.setColor(255);
			graphics.setClip(0, 0, 128, 128);
			if (Math.abs(dx) >= Math.abs(dy)) {
				if (dx >= 0) {
					graphics.fillTriangle(7, arrowY - 3, 7, arrowY + 3, 0, arrowY);
					GameWorld.drawCountBackground(dx - 40 < 0 ? 0 : dx - 40, 9, arrowY, 4);
					GameWorld.font.drawString(graphics, "" + (dx - 40 < 0 ? 0 : dx - 40), 10, arrowY + 7, 6);
					return;
				}
				graphics.fillTriangle(121, arrowY - 3, 121, arrowY + 3, 128, arrowY);
				GameWorld.drawCountBackground(-dx - 40 < 0 ? 0 : -dx - 40, 119, arrowY, 8);
				GameWorld.font.drawString(graphics, "" + (-dx - 40 < 0 ? 0 : -dx - 40), 119, arrowY + 7, 10);
				return;
			}
			if (dy >= 0) {
				graphics.fillTriangle(arrowX - 3, 20, arrowX, 13, arrowX + 3, 20);
				GameWorld.drawCountBackground(dy - 40 < 0 ? 0 : dy - 40, arrowX, 24, 1);
				GameWorld.font.drawString(graphics, "" + (dy - 40 < 0 ? 0 : dy - 40), arrowX + 1, 28, 5);
				return;
			}
			graphics.fillTriangle(arrowX - 3, 108, arrowX, 115, arrowX + 3, 108);
			GameWorld.drawCountBackground(-dy - 40 < 0 ? 0 : -dy - 40, arrowX, 102, 1);
			GameWorld.font.drawString(graphics, "" + (-dy - 40 < 0 ? 0 : -dy - 40), arrowX + 1, 113, 33);
		}
	}

	/**
	 * Keeps the single wanderer in play. Leaving cameraBox makes it not alive, which respawns it
	 * with 100 health at a random point just outside one screen edge. The point is accepted when
	 * neither it nor the four points 8 pixels around it has flag 8, and is then clamped to the
	 * leftmost and lowest path points. At a comboHeat of 1 or less it wanders (state 12);
	 * otherwise it searches (state 9). Its first tick at health 0 raises comboHeat and asks
	 * updateActors for its extra updates.
	 */
	public static void updateWanderer() {
		if (!overlaps(wanderers[0], GameWorld.cameraBox)) {
			wanderers[0].alive = false;
		}
		if (!wanderers[0].alive) {
			wanderers[0].maxHealth = 100;
			wanderers[0].health = 100;
			wanderers[0].alive = true;
			wanderers[0].setDirectionalAnim(0);
			int x = -1;
			int y = -1;
			// pick a random spot just outside the screen until it is clear
			while (true) {
				if (x != -1 || y != -1) {
					if (!GameWorld.pointHasFlag(x, y, 8) && !GameWorld.pointHasFlag(x - 8, y, 8) && !GameWorld.pointHasFlag(x, y - 8, 8)
							&& !GameWorld.pointHasFlag(x + 8, y, 8) && !GameWorld.pointHasFlag(x, y + 8, 8)) {
						int[] leftmost = leftmostPoint();
						int[] lowest = lowestPoint();
						if (x < leftmost[0]) {
							x = leftmost[0];
							y = leftmost[1];
						}
						if (y > lowest[1]) {
							x = lowest[0];
							y = lowest[1];
						}
						wanderers[0].setPosition(x << 8, y << 8);
						wanderers[0].updateBounds();
						actorsById[wanderers[0].id] = wanderers[0];
						if (GameWorld.comboHeat <= 1) {
							wanderers[0].setAiState(12);
							wanderers[0].dirty = false;
							wanderers[0].attributes[8] = 0;
						} else {
							wanderers[0].setAiState(9);
						}
						wandererDead[0] = false;
						return;
					}
				}
				int roll;
				// Edge 0 is the top, with wanderDirection 4; edge 1 the bottom, with 0; edge 2 the
				// left, with 2; edge 3 the right, with 6. roll also picks the spot along that
				// edge.
				switch ((roll = Math.abs(GameWorld.random.nextInt())) % 4) {
					case 0:
						x = GameWorld.cameraX + roll % 128;
						y = GameWorld.cameraY + 4;
						wanderDirection = 4;
						continue;
					case 1:
						x = GameWorld.cameraX + roll % 128;
						y = GameWorld.cameraY + 102 + 6;
						wanderDirection = 0;
						continue;
					case 2:
						x = GameWorld.cameraX - 5;
						y = GameWorld.cameraY + roll % 102;
						wanderDirection = 2;
						continue;
					case 3:
						x = GameWorld.cameraX + 128 + 5;
						y = GameWorld.cameraY + roll % 102;
						wanderDirection = 6;
						continue;
					default:
						continue;
				}
			}
		}
		if (wanderers[0].health == 0) {
			if (!wandererDead[0]) {
				GameWorld.comboHeat++;
				wandererDead[0] = true;
				GameWorld.comboBarWidth = 44;
				wandererSpawnPending = true;
			}
			wandererTimer++;
		}
	}

	static void resetWanderers() {
		wandererCount = 0;
	}

	/**
	 * Smallest x among the path points; ties keep the first, and with no points index 0 is
	 * returned.
	 */
	public static int[] leftmostPoint() {
		int best = 0;
		int[] point = new int[2];
		// pathPointCount counts points, each an x, y pair of shorts
		for (int k = 0; k < pathPointCount << 1; k += 2) {
			if (pathPoints[best] > pathPoints[k]) {
				best = k;
			}
		}
		point[0] = pathPoints[best];
		point[1] = pathPoints[best + 1];
		return point;
	}

	/**
	 * Largest y, the lowest point on screen; ties keep the first.
	 */
	public static int[] lowestPoint() {
		int best = 1;
		int[] point = new int[2];
		for (int k = 1; k < pathPointCount << 1; k += 2) {
			if (pathPoints[best] < pathPoints[k]) {
				best = k;
			}
		}
		point[0] = pathPoints[best - 1];
		point[1] = pathPoints[best];
		return point;
	}

	/**
	 * Drops static references into the current level.
	 */
	static void clearReferences() {
		resetFlag = false;
		reloadMarker = null;
		currentExit = null;
		currentTarget = null;
		grabTarget = null;
		reservedActor = null;
	}

	public static void clearPlayer() {
		player = null;
	}

	/**
	 * Cover pose: mirrored animation 42 chosen by facing, after which the flip is forced by the
	 * wall side, unmirrored for a right wall and mirrored for a left one.
	 */
	private void setCoverAnim(int base) {
		setMirroredAnim(42);
		if (coverSide == 2) {
			flags &= ~1;
			return;
		}
		if (coverSide == 6) {
			flags |= 1;
		}
	}

	/**
	 * Applies pendingAction. 2 walks, or slides along cover when in a cover state. 3 leaves cover
	 * and fires. 4 toggles grenade aiming and places the cursor on the target or 64 pixels ahead.
	 * 5 starts the climb. 6 holds still facing the input. 7 starts an exit. 10 starts a dash.
	 * Anything else idles and starts a reload if the clip is empty. pendingAction is always
	 * cleared.
	 */
	private void handleAction() {
		if (pendingAction == 2) {
			if (direction == inputDirection) {
				moveTicks++;
			}
			if (this.state != 135 && this.state != 136 && this.state != 137 && this.state != 138) {
				direction = inputDirection;
				this.state = 129;
				setDirectionalAnim(5);
			} else {
				direction = inputDirection;
				setCoverAnim(42);
				this.state = 137;
			}
		} else if (pendingAction == 3) {
			leaveCover();
			fire();
		} else if (pendingAction == 4) {
			aimMode = !aimMode;
			if (aimMode) {
				cursorVisible = true;
				if (currentTarget == null) {
					placeCursor(64);
				} else {
					cursor.position[0] = currentTarget.position[0];
					cursor.position[1] = currentTarget.position[1];
				}
			} else {
				cursorVisible = false;
				aimBlocked = false;
				GameWorld.setCameraMode(3);
			}
		} else if (pendingAction == 5) {
			direction = coverSide;
			walking = false;
			setMirroredAnim(47);
		} else if (pendingAction == 6) {
			direction = inputDirection;
			if (direction != 2 && direction == 6) {
				flags |= 1;
			}
			holdLastFrame = true;
			setSpeed(0);
		} else if (pendingAction == 7) {
			this.state = 147;
		} else if (pendingAction == 10) {
			this.state = 153;
			setMirroredAnim(52);
		} else {
			idle();
			if (reloadMarker == null && !isEmpty(attackStats) && needsReload(attackStats)) {
				this.state = 133;
				setDirectionalAnim(0);
			}
		}
		pendingAction = 0;
	}

	static boolean isMoving() {
		if (moveTicks > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Stops, then stays in cover if already there. Otherwise the player stands and tries to take
	 * cover at a wall, while other actors just stand.
	 */
	final void idle() {
		moveTicks = 0;
		moveSpeed = 0;
		if (typeId == 1) {
			if (inCover) {
				stayInCover();
			} else {
				stand();
				enterCover(true);
			}
		} else if (inCover) {
			stayInCover();
		} else {
			stand();
		}
		pendingAction = 0;
	}

	/**
	 * reloadTicks is reset only on entering state 128, so the auto-reload counts continuous
	 * standing.
	 */
	private void stand() {
		leaveCover();
		if (state != 128) {
			reloadTicks = 0;
		}
		state = 128;
		setDirectionalAnim(0);
		deltaX = 0;
		deltaY = 0;
		moveSpeed = 1280;
	}

	/**
	 * Stays in cover while a wall is still next to the player, mirroring when coverDirection is 6;
	 * otherwise stands up.
	 */
	private void stayInCover() {
		deltaX = 0;
		deltaY = 0;
		if (enterCover(false)) {
			switch (coverDirection) {
				case 6:
					flags |= 1;
					break;
				default:
					break;
			}
			return;
		}
		stand();
	}

	/**
	 * Finds a wall next to a cover tile (flag 64). The wall in the facing direction comes first;
	 * otherwise it takes the first of up, down, left and right that is 8 pixels away. In strict
	 * mode a moving player only takes the wall it faces. Returns the wall side, or -1.
	 */
	private int findWall(int x, int y, boolean strict) {
		int pixelX = x >> 8;
		int pixelY = y >> 8;
		int side = -1;
		if (GameWorld.pointHasFlag(pixelX, pixelY, 64)) {
			if (direction == 0) {
				if (GameWorld.pointHasFlag(pixelX, pixelY - 8, 8)) {
					return 0;
				}
			} else if (direction == 4) {
				if (GameWorld.pointHasFlag(pixelX, pixelY + 8, 8)) {
					return 4;
				}
			} else if (direction == 6) {
				if (GameWorld.pointHasFlag(pixelX - 8, pixelY, 8)) {
					return 6;
				}
			} else if (direction == 2 && GameWorld.pointHasFlag(pixelX + 8, pixelY, 8)) {
				return 2;
			}
			if (GameWorld.pointHasFlag(pixelX, pixelY - 8, 8)) {
				side = 0;
			} else if (GameWorld.pointHasFlag(pixelX, pixelY + 8, 8)) {
				side = 4;
			} else if (GameWorld.pointHasFlag(pixelX - 8, pixelY, 8)) {
				side = 6;
			} else if (GameWorld.pointHasFlag(pixelX + 8, pixelY, 8)) {
				side = 2;
			}
			if (isMoving() && strict) {
				return -1;
			}
		}
		return side;
	}

	/**
	 * Takes cover at the wall findWall reports. Side walls snap x so the hitbox sits 2 pixels from
	 * the tile edge. Pixel x 45 in tile 5 against a right wall gives (6 << 11) - 768 - 512 =
	 * 11008, which is 43 pixels; against a left wall, (5 << 11) + 768 + 512 = 11520, which is 45
	 * pixels. The player stops, faces the wall and enters state 135.
	 */
	private boolean enterCover(boolean strict) {
		int pixelX = position[0] >> 8;
		int x = position[0];
		int y = position[1];
		int side = findWall(position[0], position[1], strict);
		int anim = 0;
		if (side == 0) {
			flags &= ~1;
			anim = 41;
		} else if (side == 4) {
			flags &= ~1;
			anim = 41;
		} else if (side == 2) {
			flags &= ~1;
			x = (pixelX / 8 + 1 << 11) - (hitBoxOffsets[2] << 8) - 512;
			anim = 41;
		} else if (side == 6) {
			x = (pixelX / 8 << 11) - (hitBoxOffsets[0] << 8) + 512;
			anim = 41;
			flags |= 1;
		}
		if (side != -1) {
			setPosition(x, y);
			setSpeed(0);
			coverSide = side;
			direction = inputDirection = (byte) side;
			if (!inCover) {
				direction = inputDirection = (byte) side;
				GameWorld.resetKeyHold();
			}
			setAnim(anim);
			state = 135;
			if (strict) {
				GameWorld.clearDirectionKeys();
			}
			inCover = true;
			return true;
		}
		return false;
	}

	private static void leaveCover() {
		inCover = false;
		coverDirection = -1;
	}

	/**
	 * Climbs out of cover when the key towards the wall passes isKeyHeldLong with 5 and the spot
	 * 24 pixels beyond has no flag 8; it then sets pendingAction 5 and state 141.
	 */
	private boolean tryLeaveCover() {
		int pixelX = position[0] >> 8;
		int pixelY = position[1] >> 8;
		int offX = 0;
		int offY = 0;
		switch (coverSide) {
			case 0:
				if (!GameWorld.isKeyHeldLong(1028, 5L)) {
					return false;
				}
				offY = -24;
				break;
			case 2:
				if (!GameWorld.isKeyHeldLong(8256, 5L)) {
					return false;
				}
				offX = 24;
				break;
			case 4:
				if (!GameWorld.isKeyHeldLong(2304, 5L)) {
					return false;
				}
				offY = 24;
				break;
			case 6:
				if (!GameWorld.isKeyHeldLong(4112, 5L)) {
					return false;
				}
				offX = -24;
				break;
			default:
				return false;
		}
		if (!GameWorld.pointHasFlag(pixelX + offX, pixelY + offY, 8)) {
			pendingAction = 5;
			state = 141;
			direction = coverSide;
			GameWorld.clearKeys();
			return true;
		}
		return false;
	}

	/**
	 * Dash along a wall, left or right only. If the point 5 pixels to that side has none of flags
	 * 76, it probes 8 to 40 pixels out. A blocked box ends the dash; a cover spot starts state 153
	 * at a speed that covers the probe distance plus 1 over animation 54's total duration.
	 * Example: 17 pixels over 6 ticks gives 17 / 6 = 2, then (2 * 3 << 8) / 2 = 768. With no cover
	 * in reach, the player walks out of cover.
	 */
	private boolean tryDash() {
		int step;
		switch (inputDirection) {
			case 2:
				step = 1280;
				break;
			case 6:
				step = -1280;
				break;
			default:
				return false;
		}
		if (!GameWorld.pointHasFlag(position[0] + step >> 8, position[1] >> 8, 76)) {
			for (int k = 1; k <= 5; k++) {
				int reach = (probeDistance = k << 3) << 8;
				int offY = 0;
				int offX = reach * (step == 0 ? 0 : step > 0 ? 1 : -1);
				int[] box = getHitBox();
				probeBox[0] = box[0] + offX;
				probeBox[1] = box[1] + offY;
				probeBox[2] = box[2] + offX;
				probeBox[3] = box[3] + offY;
				if (isBlocked(probeBox)) {
					return false;
				}
				if (findWall(position[0] + reach * (step == 0 ? 0 : step > 0 ? 1 : -1), position[1] + 0, false) != -1) {
					pendingAction = 10;
					state = 153;
					setMirroredAnim(52);
					direction = inputDirection;
					GameWorld.clearKeys();
					int span = probeDistance + 1;
					int frames = sprite.getFrameCount(54);
					int total = 0;
					for (int frame = 0; frame < frames; frame++) {
						total += sprite.getFrameDuration(54, frame);
					}
					stepSpeed = (span / total * 3 << 8) / 2;
					return true;
				}
			}
			pendingAction = 2;
			leaveCover();
			state = 129;
			setDirectionalAnim(5);
		}
		return false;
	}

	/**
	 * Resets the crosshair pulse to 50 in the low byte of the cursor's direction, restarts the
	 * colour band from the target's health, and restarts the scroll offset from colorStep.
	 */
	private void setTarget(Actor target) {
		cursor.direction = cursor.direction & ~0xff | 0x32;
		target.updateCursorColor();
		scrollOffset = colorStep;
		cursor.frameIndex = 0;
	}

	/**
	 * Performs one player attack on target, which is either the real target or the cursor. Damage
	 * is the weapon's column 1, or 10 in the tutorial or near a wanderer. Modes 0 and 1 spend a
	 * shot and fail when useShot refuses. A close, unalerted enemy turns the attack into a grab
	 * (state 146), and mode 3 is a melee hit of 50 (state 144); both return false. Otherwise noise
	 * is made, and the attack resolves unless the target is the cursor.
	 */
	private boolean strike(Actor target, int mode) {
		if (target.kind == 1 || target.typeId == 45) {
			colorFrom = direction = directionTo(target.position[0], target.position[1], true);
		}
		int amount = statValue(attackStats, 1);
		if (nearWanderer() || GameWorld.objectivesDone < 2 && tutorialActive && GameWorld.stage == 0) {
			amount = 10;
		}
		switch (mode) {
			case 0:
				if (typeId == 1 && !useShot(attackStats)) {
					idle();
					return false;
				}
				state = 130;
				if (GameWorld.objectivesDone < 2 && tutorialActive && GameWorld.stage == 0) {
					setDirectionalAnim(78);
					break;
				}
				setDirectionalAnim(10);
				break;
			case 1:
				if (typeId == 1 && !useShot(attackStats)) {
					idle();
					return false;
				}
				state = 130;
				break;
			default:
				break;
		}
		if (target.kind == 1) {
			if (alertTimer == 0 && isNear(target.position[0], target.position[1], 2457) && (target.typeId == 100 || target.typeId == 109)) {
				mode = 2;
				grabTarget = target;
			} else {
				isNear(target.position[0], target.position[1], 4505);
			}
			switch (mode) {
				case 2:
					state = 146;
					if (GameWorld.objectivesDone < 2 && tutorialActive && GameWorld.stage == 0) {
						setDirectionalAnim(78);
					} else {
						setDirectionalAnim(10);
					}
					grabTarget.setFrozen(true);
					GameWorld.clearKeys();
					return false;
				case 3:
					state = 144;
					if (GameWorld.objectivesDone < 2 && tutorialActive && GameWorld.stage == 0) {
						setDirectionalAnim(78);
					} else {
						setDirectionalAnim(10);
					}
					target.receiveDamage(this, 50);
					GameWorld.clearKeys();
					return false;
				default:
					makeNoise(this);
					break;
			}
		} else if (target.kind == 6) {
			makeNoise(this);
		}
		if (target != cursor) {
			attack(target, amount);
		}
		makeNoise(this);
		return true;
	}

	/**
	 * Fires. In aim mode, a grenade goes to the cursor or to the blocked point. Otherwise nothing
	 * happens during a reload; a target behind the facing gets a shot at the cursor instead; and a
	 * successful strike flashes the crosshair (271 sets the flash bit and a pulse of 15).
	 */
	private void fire() {
		if (aimMode) {
			if (!useShot(grenadeStats)) {
				GameWorld.setCameraMode(3);
			} else {
				setDirectionalAnim(15);
				if (aimBlocked) {
					throwGrenade(position[0], bounds[1], targetCursor.position[0], targetCursor.position[1], direction);
				} else {
					throwGrenade(position[0], bounds[1], cursor.position[0], cursor.position[1], direction);
				}
			}
			GameWorld.clearKeys();
			aimMode = false;
			aimBlocked = false;
			return;
		}
		if (reloadMarker != null) {
			return;
		}
		if (currentTarget != null) {
			if (player.position[0] > currentTarget.position[0] && player.direction == 2) {
				strike(cursor, attackMode);
				return;
			}
			if (player.position[0] < currentTarget.position[0] && player.direction == 6) {
				strike(cursor, attackMode);
				return;
			}
			if (player.position[1] > currentTarget.position[1] && player.direction == 4) {
				strike(cursor, attackMode);
				return;
			}
			if (player.position[1] < currentTarget.position[1] && player.direction == 0) {
				strike(cursor, attackMode);
				return;
			}
		}
		if (currentTarget != null && !aimMode) {
			if (strike(currentTarget, attackMode)) {
				cursor.direction = 271;
				return;
			}
		} else {
			strike(cursor, attackMode);
		}
	}

	/**
	 * Puts the cursor dist pixels beyond the facing offset and pulls it back to the first wall on
	 * the line, returning true when that happens.
	 */
	private boolean placeCursor(int dist) {
		cursor.position[0] = offsetX(position[0] + (dirOffsets[direction << 1] << 8), direction, dist << 8);
		cursor.position[1] = offsetY(position[1] + (dirOffsets[(direction << 1) + 1] << 8), direction, dist << 8);
		if (!GameWorld.traceLine(position[0] >> 8, position[1] >> 8, cursor.position[0] >> 8, cursor.position[1] >> 8, 4, scratchPair)) {
			cursor.position[0] = scratchPair[0] << 8;
			cursor.position[1] = scratchPair[1] << 8;
			return true;
		}
		return false;
	}

	public static void lockInput() {
		forcedKey = -2;
	}

	public static void unlockInput() {
		forcedKey = -1;
	}

	/**
	 * Non-positive amounts are ignored; slot 2 feeds grenades, and any other slot feeds the gun.
	 */
	public final void addSupply(int amount, int slot) {
		if (amount <= 0) {
			return;
		}
		switch (slot) {
			case 2:
				{
					addAmmo(grenadeStats, amount, slot);
					return;
				}
			default:
				{
					addAmmo(attackStats, amount, slot);
					return;
				}
		}
	}

	/**
	 * Clamps at healthCaps[1], 900, with no lower bound.
	 */
	private void heal(int amount) {
		health += amount;
		if (health > healthCaps[1]) {
			health = healthCaps[1];
		}
	}

	/**
	 * Near means within 16 pixels of any of the first wandererCount wanderers.
	 */
	private boolean nearWanderer() {
		for (int k = 0; k < wandererCount; k++) {
			if (wanderers[k] != null && isNear(wanderers[k].position[0], wanderers[k].position[1], 4096)) {
				return true;
			}
		}
		return false;
	}

	private final boolean hasAttribute(int flag) {
		// Enemy flags live in attributes[5], above its low byte.
		return GameWorld.hasFlag(attributes[5], flag);
	}

	private void addAttribute(int flag) {
		attributes[5] |= flag;
	}

	/**
	 * Each decimal digit of config[1] adds one flag: digits 1, 2, 3, 4, 6 and 5 map to 65536,
	 * 131072, 524288, 1048576, 2097152 and 262144, and other digits add nothing. Example: 35 adds
	 * 262144 and 524288.
	 */
	private void parseAttributes() {
		for (int digits = config[1]; digits > 0; digits /= 10) {
			if (digits % 10 == 1) {
				addAttribute(65536);
			} else if (digits % 10 == 2) {
				addAttribute(131072);
			} else if (digits % 10 == 3) {
				addAttribute(524288);
			} else if (digits % 10 == 4) {
				addAttribute(1048576);
			} else if (digits % 10 == 6) {
				addAttribute(2097152);
			} else if (digits % 10 == 5) {
				addAttribute(262144);
			}
		}
	}

	private void setFrozen(boolean frozen) {
		if (frozen) {
			flags = GameWorld.setFlag(flags, 1024);
			return;
		}
		flags = GameWorld.clearFlag(flags, 1024);
	}

	/**
	 * Reacts to a noise or to sight of the player, returning true when it did. A seen player makes
	 * cover users (262144) record their spot and path back to the route point. Other enemies
	 * engage (state 2) when the player is in range or they are stationary (1048576), and chase
	 * (state 10) otherwise. The icon is set to 0 only when no icon was shown, since a high half of
	 * 32767 is the empty marker from setAlertIcon.
	 */
	private boolean checkAlert() {
		if (noiseTicks > 0) {
			investigateNoise();
			return true;
		}
		if (seesPlayer()) {
			if ((attributes[9] & ~0xffff) == 2147418112) {
				setAlertIcon(0);
			}
			if (hasAttribute(262144) && !GameWorld.hasFlag(flags, 32)) {
				stop();
				attributes[0] = position[0];
				attributes[1] = position[1];
				targetPosition = routePoint(attributes[12]);
			} else {
				if (playerInRange()) {
					stop();
					if (hasAttribute(1048576)) {
						setAiState(2);
						return true;
					}
					setAiState(2);
					return true;
				}
				if (hasAttribute(1048576)) {
					setAiState(2);
					return true;
				}
			}
			setAiState(10);
			return true;
		}
		return false;
	}

	/**
	 * Enemy attack. Without flag 524288, it shoots the target, or the spot at weapon range ahead,
	 * and makes a noise; with the flag, it throws a grenade at the same place.
	 */
	private boolean shoot(Actor target) {
		if (typeId == 100) {
			GameWorld.playSound(0);
		}
		if (!hasAttribute(524288)) {
			if (target == null) {
				scratchPoint[0] = offsetX(position[0], direction, statValue(combatStats, 4));
				scratchPoint[1] = offsetY(position[1], direction, statValue(combatStats, 4));
				spawnImpact(0, scratchPoint, true);
			} else {
				attack(target, statValue(combatStats, 1));
			}
			makeNoise(this);
		} else if (target == null) {
			// no target: the grenade lands where a shot would, ahead in the facing direction
			throwGrenade(position[0], bounds[1], offsetX(position[0], direction, statValue(combatStats, 4)),
					offsetY(position[1], direction, statValue(combatStats, 4)), direction);
		} else {
			throwGrenade(position[0], bounds[1], target.position[0], target.position[1], direction);
		}
		return true;
	}

	/**
	 * Walks the path from findPath. An enemy that sees the player in range engages instead, unless
	 * it is a cover user or wandering. Each call advances stepLength along the line from the start
	 * position through the tile centres to the exact goal, carrying progress between segments in
	 * pathState[1], and steps towards that point. Arrival, or a missing path, chooses the next
	 * state: back at the post, walking to the route point, wandering again, engaging or searching.
	 */
	private void followPath() {
		if (!hasAttribute(262144) && seesPlayer() && playerInRange() && 12 != this.state) {
			setAiState(2);
			stop();
			return;
		}
		int[] next = GameWorld.newVec();
		int[] path = this.lastPath;
		int stepLength = typeId == 107 ? 1536 : 768;
		int[] track = this.pathState;
		int status;
		if (path == null) {
			status = -1;
		} else {
			int segments = path.length / 2;
			int segment = track[0];
			int carried = track[1];
			if (segment < segments) {
				int remaining = stepLength;
				int[] from = GameWorld.newVec();
				int[] to = GameWorld.newVec();
				int[] delta = GameWorld.newVec();
				int[] part = GameWorld.newVec();
				track[2]++;
				while (true) {
					if (segment == -1) {
						from[0] = track[3];
						from[1] = track[4];
					} else {
						// Tile centres: tile << 11 is the tile times 8 pixels in fixed point, plus
						// 1024 for the 4-pixel half tile.
						from[0] = (pathX(path, segment) << 11) + 1024;
						from[1] = (pathY(path, segment) << 11) + 1024;
					}
					if (segment == segments - 1) {
						to[0] = track[5];
						to[1] = track[6];
					} else {
						to[0] = (pathX(path, segment + 1) << 11) + 1024;
						to[1] = (pathY(path, segment + 1) << 11) + 1024;
					}
					GameWorld.subVecInto(to, from, delta);
					int length = GameWorld.vecLength(delta);
					// When this segment has room, the point lies remaining + carried along it;
					// otherwise what is left after the rest of this segment moves on to the next
					// one. Example: 768 to go with 200 already covered of a 600-long segment
					// passes 368 to the next segment.
					if (remaining + carried <= length) {
						part[0] = delta[0] * (remaining + carried) / length;
						part[1] = delta[1] * (remaining + carried) / length;
						track[1] = GameWorld.vecLength(part);
						track[0] = segment;
						GameWorld.addVec(from, part, next);
						status = 0;
						break;
					}
					if (++segment == segments) {
						next[0] = track[5];
						next[1] = track[6];
						status = 1;
						break;
					}
					remaining = remaining - length + carried;
					carried = 0;
				}
			} else {
				status = -1;
			}
		}
		if (status != 1 && status != -1) {
			int[] step = GameWorld.subVec(next, position);
			direction = GameWorld.direction(step);
			setDirectionalAnim(5);
			stepTowards(position, step, next, typeId == 107 ? 1536 : 768);
			deltaX = step[0];
			deltaY = step[1];
			moveWithCollision(true);
			stop();
		} else {
			stop();
			if (11 == this.state) {
				if (hasAttribute(262144)) {
					direction = attributes[5] & 0xff;
					setAiState(1);
				} else {
					setAiState(3);
				}
			} else if (12 == this.state) {
				setAiState(12);
			} else if (hasAttribute(262144)) {
				setAiState(2);
			} else {
				setAiState(9);
			}
		}
		if (isAnimFinished()) {
			setDirectionalAnim(5);
		}
	}

	/**
	 * Enters an AI state and sets it up; the alert icon is cleared first. The loop lets state 12
	 * with no target fall back to state 0 via continue. Cases that return early, such as a failed
	 * search in 4 or 12, set a 10-tick wait in attributes[3] without storing the new state.
	 */
	private void setAiState(int state) {
		while (true) {
			setAlertIcon(32767);
			switch (state) {
				case 1:
					setDirectionalAnim(0);
					attributes[8] = 14336;
					break;
				case 2:
					// Engage: face the player unless stationary, and start a new burst unless one
					// is already running or two bursts are done.
					stop();
					attributes[7] = player.id;
					attributes[8] = 18432;
					if (!hasAttribute(1048576)) {
						facePlayer();
					}
					if ((attributes[6] & 0x20) != 0) {
						setDirectionalAnim(0);
						break;
					}
					if ((attributes[6] & 0x10) != 0) {
						if (!hasAttribute(524288)) {
							setDirectionalAnim(20);
							break;
						}
						setDirectionalAnim(30);
						break;
					}
					attributes[4] = 0;
					attributes[6] |= 0x10;
					if (!hasAttribute(524288)) {
						setDirectionalAnim(20);
						break;
					}
					setDirectionalAnim(30);
					break;
				case 3:
					direction = GameWorld.directionBetween(routePoint(attributes[12]), position);
					setDirectionalAnim(5);
					break;
				case 4:
					// Chase the actor whose id is in attributes[7] by path.
					if (attributes[7] >= 0) {
						targetPosition = actorsById[attributes[7]].position;
						if (!findPath(targetPosition)) {
							setDirectionalAnim(0);
							stop();
							attributes[3] = 10;
							return;
						}
						attributes[3] = 0;
						setDirectionalAnim(5);
						setSpeed(typeId == 107 ? 1536 : 768);
					} else {
						state = 9;
					}
					attributes[8] = 18432;
					break;
				case 5:
					setDirectionalAnim(30);
					attributes[8] = 18432;
					break;
				case 6:
					setAlertIcon(2);
					setDirectionalAnim(0);
					break;
				case 7:
					setDirectionalAnim(25);
					break;
				case 8:
					// Looking around and searching both stamp the current frame into
					// attributes[14] for the timers in update.
					stop();
					setDirectionalAnim(0);
					attributes[8] = 18432;
					attributes[14] = GameWorld.frameTick;
					break;
				case 9:
					attributes[3] = 0;
					stop();
					setDirectionalAnim(0);
					attributes[8] = 18432;
					attributes[14] = GameWorld.frameTick;
					break;
				case 10:
				case 11:
					// Chase or return by path to targetPosition. A cover user that finds no path
					// sets flag 32 and engages or looks around.
					if (!findPath(targetPosition)) {
						if (hasAttribute(262144)) {
							flags = GameWorld.setFlag(flags, 32);
							if (playerInRange()) {
								setAiState(2);
							} else {
								setAiState(8);
							}
						} else {
							attributes[3] = 10;
						}
					} else if (hasAttribute(262144)) {
						flags = GameWorld.clearFlag(flags, 32);
					}
					setDirectionalAnim(5);
					setSpeed(typeId == 107 ? 1536 : 768);
					attributes[8] = 18432;
					break;
				case 12:
					// head for the nearest path point in the wander direction
					if (GameWorld.viewRect[2] >> 8 > GameWorld.pathMinX && GameWorld.viewRect[1] >> 8 < GameWorld.pathMaxY) {
						// Path points are split by their side of the enemy into four lists of up
						// to 40. The nearest point more than 10 pixels away is chosen from the
						// list for wanderDirection: below for 0, right for 2, above for 4, left
						// for 6. Nothing is chosen until the view reaches the path area bounds.
						int ownX = position[0] >> 8;
						int ownY = position[1] >> 8;
						int[] leftOf = new int[40];
						int[] rightOf = new int[40];
						int[] above = new int[40];
						int[] below = new int[40];
						int leftCount = 0;
						int rightCount = 0;
						int aboveCount = 0;
						int belowCount = 0;
						for (int k = 0; k < pathPointCount; k++) {
							if (pathPoints[k << 1] < ownX) {
								leftOf[leftCount++] = k << 1;
							}
							if (pathPoints[k << 1] > ownX) {
								rightOf[rightCount++] = k << 1;
							}
							if (pathPoints[(k << 1) + 1] < ownY) {
								above[aboveCount++] = k << 1;
							}
							if (pathPoints[(k << 1) + 1] > ownY) {
								below[belowCount++] = k << 1;
							}
						}
						int best = Integer.MAX_VALUE;
						int chosen = -1;
						switch (wanderDirection) {
							case 0:
								for (int k = 0; k < belowCount; k++) {
									int dist;
									if ((dist = GameWorld.approxDistance(ownX - pathPoints[below[k]], ownY - pathPoints[below[k] + 1])) < best && dist > 10) {
										best = dist;
										chosen = below[k];
									}
								}
								break;
							case 2:
								for (int k = 0; k < rightCount; k++) {
									int dist;
									if ((dist = GameWorld.approxDistance(ownX - pathPoints[rightOf[k]], ownY - pathPoints[rightOf[k] + 1])) < best && dist > 10) {
										best = dist;
										chosen = rightOf[k];
									}
								}
								break;
							case 4:
								for (int k = 0; k < aboveCount; k++) {
									int dist;
									if ((dist = GameWorld.approxDistance(ownX - pathPoints[above[k]], ownY - pathPoints[above[k] + 1])) < best && dist > 10) {
										best = dist;
										chosen = above[k];
									}
								}
								break;
							case 6:
								for (int k = 0; k < leftCount; k++) {
									int dist;
									if ((dist = GameWorld.approxDistance(ownX - pathPoints[leftOf[k]], ownY - pathPoints[leftOf[k] + 1])) < best && dist > 10) {
										best = dist;
										chosen = leftOf[k];
									}
								}
								break;
							default:
								break;
						}
						int[] point;
						if (chosen == -1) {
							point = null;
						} else {
							int[] found;
							(found = new int[2])[0] = pathPoints[chosen] << 8;
							found[1] = pathPoints[chosen + 1] << 8;
							point = found;
						}
						targetPosition = point;
					} else {
						targetPosition = null;
					}
					if (targetPosition == null) {
						setDirectionalAnim(0);
						stop();
						state = 0;
						continue;
					}
					if (findPath(targetPosition)) {
						attributes[3] = 0;
						setDirectionalAnim(5);
						setSpeed(768);
						break;
					}
					setDirectionalAnim(0);
					stop();
					attributes[3] = 10;
					return;
				default:
					break;
			}
			this.state = state;
			return;
		}
	}

	/**
	 * Writes into out the vector from from to target, normalized and scaled to speed by the
	 * GameWorld helpers.
	 */
	private static void stepTowards(int[] from, int[] out, int[] target, int speed) {
		int[] delta;
		GameWorld.normalize(delta = GameWorld.subVec(target, from));
		GameWorld.scaleVec(speed, delta);
		GameWorld.copyVec(out, delta);
	}

	/**
	 * Puts the enemy back at the start of its route. routeSlots come from the high and low bytes
	 * of config[3], with 255 meaning none, so 0x0203 gives slots 2 and 3. It then resets to slot
	 * 0, step 0, with both toggles forward, and applies the first step right away.
	 */
	public final void resetRoute() {
		routeSlots[0] = (config[3] >> 8 & 0xff) == 255 ? -1 : (short) (config[3] >> 8 & 0xff);
		routeSlots[1] = (config[3] & 0xff) == 255 ? -1 : (short) (config[3] & 0xff);
		attributes[12] = 0;
		attributes[13] = 0;
		attributes[16] = 1;
		attributes[17] = 1;
		int slot = attributes[12];
		if (slot > 0 && routeSlots[slot] >= 0 && routePoints != null && routeSlots[slot] < routePoints.length && routePoints[routeSlots[slot]] != null) {
			setPosition(routePoints[routeSlots[slot]][0], routePoints[routeSlots[slot]][1]);
		}
		updateBounds();
		applyRouteStep(attributes[13]);
	}

	/**
	 * High byte of a route step value, or -1 when the slot, the point or the step is missing.
	 */
	private byte routeValue(int slot, int step) {
		if (slot >= 0 && routeSlots[slot] >= 0 && routePoints[routeSlots[slot]] != null && step >= 0) {
			return (byte) (routePoints[routeSlots[slot]][step + 2] >> 8);
		}
		return -1;
	}

	/**
	 * Applies a route step: value % 8 becomes the facing and value / 8 the mode. Enemies 100 and
	 * 109 idle at the post in mode 1 and enter state 6, which listens for noise, otherwise. A
	 * missing step idles.
	 */
	private void applyRouteStep(int step) {
		byte value;
		if ((value = routeValue(attributes[12], step)) < 0) {
			setAiState(1);
			return;
		}
		attributes[14] = GameWorld.frameTick;
		direction = value % 8;
		int mode = value / 8;
		if (typeId == 100 || typeId == 109) {
			if (1 != mode) {
				setAiState(6);
				return;
			}
			setAiState(1);
		}
	}

	/**
	 * Fixed-point position of the route point for slot, or the enemy's own position when there is
	 * none.
	 */
	private int[] routePoint(int slot) {
		int[] point = GameWorld.newVec();
		if (slot >= 0 && routeSlots[slot] >= 0 && routeSlots[slot] < routePoints.length && routePoints[routeSlots[slot]] != null) {
			point[0] = routePoints[routeSlots[slot]][0];
			point[1] = routePoints[routeSlots[slot]][1];
			return point;
		}
		point[0] = position[0];
		point[1] = position[1];
		return point;
	}

	/**
	 * Moves along the patrol once the current step's wait has passed since attributes[14]; the
	 * wait is the low byte of the step value, read as a signed byte. With two slots, it runs
	 * through steps up to 3 and then walks to the other slot, turning around at the ends. With one
	 * slot, it ping-pongs between steps: 0, 1, 2, 1, 0 for three steps. A wait of 0 or less never
	 * advances.
	 */
	private void advanceRoute() {
		int slot = attributes[12];
		int step = attributes[13];
		byte wait;
		int result;
		if ((wait = slot >= 0 && routeSlots[slot] >= 0 && routePoints[routeSlots[slot]] != null && step >= 0 ? (byte) routePoints[routeSlots[slot]][step + 2]
				: -1) > 0 && GameWorld.frameTick - attributes[14] >= wait) {
			if (routeSlots[1] >= 0) {
				if (attributes[13] < 3 && routeValue(attributes[12], attributes[13] + 1) >= 0) {
					attributes[13]++;
					result = 1;
				} else {
					if (attributes[16] != 0) {
						if (attributes[12] > 0 || routeSlots[attributes[12] + 1] < 0) {
							attributes[16] = (attributes[16] + 1) % 2;
						}
					} else if (attributes[12] <= 0 || routeSlots[attributes[12] - 1] < 0) {
						attributes[16] = (attributes[16] + 1) % 2;
					}
					attributes[12] += attributes[16] != 0 ? 1 : -1;
					result = 2;
				}
			} else {
				if (routeValue(attributes[12], 1) < 0 && routeValue(attributes[12], 0) > 0) {
					attributes[13] = 0;
				} else {
					if (attributes[17] != 0) {
						if (attributes[13] >= 3 || routeValue(attributes[12], attributes[13] + 1) < 0) {
							attributes[17] = (attributes[17] + 1) % 2;
						}
					} else if (attributes[13] <= 0 || routeValue(attributes[12], attributes[13] - 1) < 0) {
						attributes[17] = (attributes[17] + 1) % 2;
					}
					attributes[13] += attributes[17] != 0 ? 1 : -1;
				}
				result = 1;
			}
		} else {
			result = 0;
		}
		if (result == 1) {
			applyRouteStep(attributes[13]);
			return;
		}
		if (result == 2) {
			direction = GameWorld.directionBetween(routePoint(attributes[12]), position);
			setAiState(3);
		}
	}

	/**
	 * In range means within column 4 of the enemy's weapon.
	 */
	private boolean playerInRange() {
		if (GameWorld.approxDistance(player.position[0] - position[0], player.position[1] - position[1]) < statValue(combatStats, 4)) {
			return true;
		}
		return false;
	}

	/**
	 * Whether this enemy spots the player this tick. The player must not be in state 1 and must be
	 * within 163840 units (640 pixels). Sight range is attributes[8], or 18432 while alertTimer is
	 * above 50, and on-screen enemies skip that range check. Facing matters unless alertTimer is
	 * above 50 in states 2 or 8. A clear mode-4 line of sight then marks the player as seen, sets
	 * alertTimer to 100 and records the id in attributes[15].
	 */
	private boolean seesPlayer() {
		if (player != null && player.state != 1) {
			if (GameWorld.approxDistance(player.position[0] - position[0], player.position[1] - position[1]) < 163840) {
				Actor watched = player;
				boolean spotted;
				if (watched == null) {
					attributes[15] = -1;
					spotted = false;
				} else {
					attributes[15] = watched.id;
					int[] point;
					(point = GameWorld.newVec())[0] = watched.position[0];
					point[1] = watched.position[1];
					int range;
					switch (typeId) {
						case 100:
						case 109:
							if (attributes[8] != 18432 && watched.kind == 0) {
								if (alertTimer > 50) {
									range = 18432;
									break;
								}
								range = attributes[8];
								break;
							}
							if (alertTimer > 50) {
								range = 18432;
								break;
							}
							range = attributes[8];
							break;
						default:
							range = attributes[8];
							break;
					}
					boolean onScreen = overlaps(this, GameWorld.viewRect);
					if (!canSee(point, range, alertTimer > 50 && (typeId == 100 || typeId == 109) && (state == 2 || state == 8), onScreen)) {
						attributes[15] = -1;
						spotted = false;
					} else if (!GameWorld.hasLineOfSight(position[0] >> 8, position[1] >> 8, point[0] >> 8, point[1] >> 8, 4)) {
						attributes[15] = -1;
						spotted = false;
					} else if (watched.typeId != 100 && watched.typeId != 109) {
						if ((attributes[9] & ~0xffff) == 2147418112) {
							setAlertIcon(0);
						}
						attributes[15] = watched.id;
						alertTimer = 100;
						spotted = true;
					} else if (watched.state == 7) {
						attributes[15] = watched.id;
						spotted = true;
					} else {
						spotted = false;
					}
				}
				if (spotted) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Reacts to the current noise according to enemy flags. Cover users on screen return to their
	 * route point; 131072 users on screen walk to the noise; stationary ones engage. Others turn
	 * towards the noise and look around, unless already in state 8, 4, 10 or 11, in which case
	 * they only turn and the method returns false. In every other case alertTimer is set to 100.
	 */
	private boolean investigateNoise() {
		if (hasAttribute(262144)) {
			if (overlaps(this, GameWorld.viewRect)) {
				stop();
				attributes[0] = position[0];
				attributes[1] = position[1];
				targetPosition = routePoint(attributes[12]);
				setAiState(10);
				setAlertIcon(1);
			}
		} else if (hasAttribute(131072) && overlaps(this, GameWorld.viewRect)) {
			stop();
			targetPosition = noisePosition;
			setAiState(10);
			setAlertIcon(1);
		} else if (hasAttribute(1048576)) {
			setAiState(2);
			stop();
		} else {
			direction = GameWorld.directionBetween(noisePosition, position);
			if (state == 8 || state == 4 || state == 10 || state == 11) {
				return false;
			}
			stop();
			setAiState(8);
			setDirectionalAnim(0);
			setAlertIcon(1);
		}
		alertTimer = 100;
		return true;
	}

	/**
	 * attributes[9] keeps the current icon in its high 16 bits, with 32767 meaning none, and the
	 * last shown icon in bits 4 to 7. A real icon different from the last shown one clears the low
	 * half before being stored.
	 */
	private void setAlertIcon(int icon) {
		attributes[9] &= 0xffff;
		if (icon != 32767 && (attributes[9] & 0xf0) != icon << 4) {
			attributes[9] = 0;
			attributes[9] |= icon << 4;
		}
		attributes[9] |= icon << 16;
	}

	private void facePlayer() {
		if (player != null) {
			direction = GameWorld.directionBetween(player.position, position);
		}
	}
}
