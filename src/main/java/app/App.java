/*
 * Runs a downhill skiing game on an m3g scene graph. init loads the models, textures, particle
 * systems and saved preferences, then run waits, shows the main menu and enters the ski loop. The
 * ski loop, the menus, the high view and gameOver all run frame loops of the same shape: read
 * events, move the camera with cameraFollow, update smoke, sky and terrain, then call xRender,
 * whose false result ends the loop. m_player, m_terrain, m_camdist, m_high, m_level and m_track
 * are shared by all of them, so init must run before any menu or loop. Progress is kept in the
 * m_prefs byte array as two-byte fields, read with pget, written with pset and saved by xPrefsSave
 * under "bcski".
 */
package app;

import java.io.IOException;
import java.io.InputStream;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.PolygonMode;
import altaria.microedition.m3g.SkinnedMesh;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;

import terrain.Terrain;
import terrain.Theight;
import terrain.Trees;
import terrain.Tsquare;

import x.Xapp;
import x.Xevent;
import x.Xmenu;
import x.XparticleColumn;
import x.Xparticles;
import x.Xquads;
import x.Xsound;
import x.Xsprites;
import x.Xvector;

public class App extends Xapp
{
/**
 * Indexed by the 0-based level, so entry 0 is the training level.
 */
static final String[] m_levelName = {"Training", "Sierra Nevada", "The Alps", "Himalayas"};
// start heading of the smoke for each level and trail
static final int[] m_heading = {135, 180, 90, -1, -1, -1, -1, 315, 225, 270, 45, 90, 135, 180, 10, 130, 140, 30,
        110, 0, 145, 0, -30, 20, 40, 60, 110, -10};
/**
 * m_heading holds 7 entries per level, indexed level*TRACKN+track in goalSet, so TRACKN must stay 7.
 */
static final int TRACKN0 = 3;
static final int TRACKN = 7;
static final int LEVELN = 4;
/**
 * Smoke columns start this far below the goal height, in both goalSet and smoke.
 */
static final int SMOKEDEPTH = 100;
/**
 * Balls within this distance of the player play a bounce or avalanche sound; new balls are also
 * placed up to this far from the player on each axis.
 */
static final int BALLD = 15;
static final int CAMDIST = 10;
/**
 * Target camera distance in the high view; the normal view uses CAMDIST.
 */
static final int CAMFAR = 250;
static final int SKYH = 1024;	// keep a square

static final int SKYW = 1024;
static final boolean SKY = true;
static final float SKYTANH = 1.0f;
static final float SKYPD = 11.377778f;    // pixels/degree = SKYW/90
/**
 * Equals 1/512, so skyUpdate's scale is m_czmax/512: a far plane of 256 gives a scale of 0.5.
 */
static final float SKYSCALE = 0.0019531250f;
static final boolean UNLOCKED = false;

static final boolean BGCLEAR = true;
static final int FOV = 45;
static final int BALLN = 7;
static final int VIEWSCALE = 24;
static final int SKYDEG = 90;
/**
 * Two themes of MUSICN tracks each; music picks m_musicTheme (0 or 4) plus a random offset of up
 * to MUSICN-1.
 */
static final String[] m_music = {"fab2", "fab2", "fab1", "fab3", "electrok1", "electrok2", "electrok3", "electrok4"};
static final int MUSICN = 4;
static final int MUSRPT = 1;

Xvector m_goal;  // position of the smoke and the tent
Terrain m_terrain;
Xquads m_sky;
int m_smokeHeading;
float m_camdist;
int m_debug;
float m_turn;
XparticleColumn m_smoke;
XparticleColumn m_snow;
Xparticles m_spray;
Mesh	m_tent;
Mesh	m_ball;
int m_ballStep;
int m_level;
int m_track;
boolean m_high;
boolean m_continue;
float m_resumeX;
float m_resumeY;

int m_ballTimer;
int m_timer;
boolean m_tv; // large screen

Ball[] m_balls;
Skier m_player;

Transform	m_skyt;

byte[] m_prefs;
/**
 * Ten header bytes plus two bytes of best score for each of LEVELN*TRACKN trails: 10 + 4*7*2 = 66.
 */
static final int PREF_N=66;
/**
 * Bit 0 means sound off, bit 1 means music off, and the value 4 is the music theme offset itself.
 */
static final int PREF_SOUND = 0;   // flags
static final int PREF_LEVEL = 1;
/**
 * Holds health halved, so full health still fits the signed 16 bits that pget returns.
 */
static final int PREF_HEALTH = 2;
static final int PREF_TRACK = 4;
static final int PREF_LOC_X=6;
static final int PREF_LOC_Y=8;
/**
 * Best scores, two bytes per trail at PREF_TIMES + (level*TRACKN + track)*2, with 0-based level
 * and track; a nonzero entry marks the trail as done.
 */
static final int PREF_TIMES=10;
int m_musicTheme; // 0 or 4, offset into m_music
Texture2D	m_title;
Texture2D	m_tree;
Texture2D	m_treea;
Texture2D	m_treeh;
Texture2D  m_sky1;
Texture2D	m_sky2;
Texture2D	m_sky3;
Texture2D  m_tsnow;



void init()
{
xWorld=null;

xBackgroundColor(0xff7faacc);
m_sprites=new Xsprites();
title();    // render it ASAP

m_tv=xScreenWidth>1024;

xSinInit();
xRanInit();

// Larger sprite sheet only when both screen sides exceed 320 pixels.
if (xScreenWidth>320 && xScreenHeight>320)
    m_sprites.open("ap2", 1.0f/256.0f);
else
    m_sprites.open("ap", 1.0f/256.0f);

m_prefs=new byte[PREF_N];


if (xPrefsRead("bcski", m_prefs))
	{
	xSoundOff = (m_prefs[PREF_SOUND] & 0x01) != 0;
	xMusicOff= (m_prefs[PREF_SOUND] & 0x02) != 0;
	// The masked bit already equals 0 or 4, which is the offset music adds into m_music.
	m_musicTheme=(m_prefs[PREF_SOUND] &0x04);

	m_level=m_prefs[PREF_LEVEL];
	if (m_level < 0 || m_level >= 1) m_level=0;	// only training in this version

	// Training allows tracks 0..TRACKN0-1 (0..2); other levels allow 0..TRACKN-1.
	m_track = pget(PREF_TRACK);
	if (m_track < 0 || m_track > (m_level == 0 ? TRACKN0 : TRACKN) - 1) m_track = 0;

	// Continue is offered only if location and health were all saved nonzero; xPrefsSave writes
	// location zero except when saving on exit with health left.
	m_continue= pget(PREF_LOC_X)!=0 && pget(PREF_LOC_Y)!=0 && pget(PREF_HEALTH)!=0;
	}
else
	{
	// Without saved preferences the game starts with music off.
	xMusicOff=true;
	}


m_camdist=CAMDIST;

m_goal=new Xvector();

// Child 3 of the loaded sphere world is detached and kept as the template mesh for the tent and
// the balls.
xLoad("sphere");
m_ball=(Mesh)xWorld.getChild(3);
xWorld.removeChild(m_ball);
xMeshFix(m_ball);

xLoad("lady14");
xWorld.setBackground(m_bkg);

skyInit();

// The player's mesh is found by user ID; it gets an identity transform and moves into its own
// group, which Skier then owns.
Mesh m=(Mesh)xWorld.find(59);
Transform t=new Transform();

m.setTransform(t);
xCamera.setTransform(t);	// remove the skinned mesh and add it to a group of its own
Group playerNode= new Group();

xWorld.removeChild(m); playerNode.addChild(m);

m_player=new Skier(playerNode, m_sprites);
// Normal view uses a near plane of 1 and far plane of 256; view widens this to 2..4096 and
// restores it.
xCameraFovZminZmax(FOV, 1.0f, 256.0f);

m_terrain=new Terrain();
m_player.m_terrain=m_terrain;


m_tsnow=xLoadTexture("snow", false, false);

// levelInit needs m_terrain and m_tsnow to exist already.
levelInit();

if (m_sky!=null) m_sky.link();

xWorld.addChild(m_terrain.m_group);

m_player.insert();

Texture2D cloud=xLoadTexture("cloud", true, true);
Appearance ap=new Appearance();
ap = Xquads.apAlphaPre(ap);   // shared by snow, smoke, spray and balls
// The particles are translucent, so they do not write depth and cannot hide each other.
ap.getCompositingMode().setDepthWriteEnable(false);
ap.setTexture(0, cloud);

m_snow=new XparticleColumn(600, ap, 8, 2048, (8<<16), (9<<16), -1<<16);
m_snow.link();
m_smoke=new XparticleColumn(15, ap, 13, (1<<17), (1<<17), (150<<16), (1<<17));
m_smoke.link();

m_spray=new Xparticles(60, ap, 8, 16384, (xF2x(-9.80665f)));  // gravity
m_spray.setAlpha(0.5f);
m_spray.link();
m_spray.update(0,0,0,0);

Appearance apb=new Appearance();

// lightf consumes a buffer's normals, so the tent keeps the original buffer tinted 0x808000 and
// the balls share a duplicate tinted 0x808080, both with the sphere's index buffer.
VertexBuffer rvb=m_ball.getVertexBuffer();
VertexBuffer bvb=rvb.dupe();
lightf(rvb, apb, 0x808000);

PolygonMode pm = new PolygonMode();
pm.setShading(PolygonMode.SHADE_FLAT);
apb.setPolygonMode(pm);

m_tent=new Mesh(rvb, m_ball.getIndexBuffer(0), apb);
m_tent.setScale(5,5,5);
xWorld.addChild(m_tent);

m_balls=new Ball[BALLN];
Appearance apc=new Appearance();
lightf(bvb, apc, 0x808080);

for (int i=0; i < BALLN; i++)
    {
    Mesh bnode=new Mesh(bvb, m_ball.getIndexBuffer(0), apc);
    bnode.setScale(.75f,.75f,.75f);
    xWorld.addChild(bnode);
    m_balls[i] = new Ball(0.375f, bnode, m_player, m_terrain, ap);
    m_balls[i].set(9999, 9999, 9999);  // park out of sight
    }

// Runs only after m_smoke and m_tent exist, because it resets the smoke and hides the tent.
goalSet();


if (m_continue)
	{
    m_player.set(pget(PREF_LOC_X), pget(PREF_LOC_Y), 0);
    // Health is stored halved, so it is doubled back.
    m_player.m_health=pget(PREF_HEALTH) << 1;
    }


m_player.animate(Skier.A_IDLE);		//sitting
// A tiny time step places the player and camera before the first frame.
m_player.step(0.001f);
cameraFollow(0.001f,  m_player.m_heading);

// run through the whole animation once to set up the bones
SkinnedMesh sm=(SkinnedMesh)m_player.m_node.getChild(0);
for	(int time=0; time<=14000; time+=100)
    {
    sm.animate(time);
    sm.bones();
    }
// Leaves the skinned mesh in its first animation pose.
sm.animate(0);
sm.bones();
}

/**
 * Points the height field at the current level's data and reloads the terrain. Levels 0 and 1
 * share the same height settings. Tree index 23 loads trees with a texture; 24, used while m_high,
 * loads none.
 */
void levelInit()
{
Theight th=m_terrain.m_theight;

skyTexture();
Texture2D ttree=null;
int treei=23;

if (m_level<=1) th.init(37.630165f, -119.032790f, 1.75f);
else if (m_level==2) th.init(45.832240f, 6.863305f, .9f);
else th.init(27.987700f, 86.924640f, .75f);
if (m_high) treei=24;
else ttree=treeTexture();
m_terrain.init(m_tsnow, ttree, treei);
}

// replaces the normals by colors lit from above
private void lightf(VertexBuffer vb, Appearance ap, int c)
{
int ci, color=0;
int n;

VertexArray va=vb.getNormals();
byte[] pos=va.m_byte;

n=pos.length/3;
byte[] rgb=new byte[n<<2];
// Each channel gets 128 added, so with c = 0x808000, red and green become 256 and blue 128.
int r=128+((c>>16)&0xff);
int g=128+((c>>8)&0xff);
int b=128+(c&0xff);
// Only the z component of each byte normal is read (offset 2, stride 3). An upward normal of 127
// gives ci = 255, so red = 255*256>>8 = 255 and blue = 255*128>>8 = 127.
for (int y = 0, b3 = 2; y < n; y++, b3+=3) {
    ci = (pos[b3])+128;
    rgb[color++] = (byte) (ci*r >> 8);
    rgb[color++] = (byte) (ci*g >> 8);
    rgb[color++] = (byte) (ci*b >> 8);
    rgb[color++] = (byte) 255;
}

va=new VertexArray(n, 4, 1);
va.set(0, n, rgb);

vb.setColors(va);
vb.setNormals(null);    // last!
}

/**
 * Fades the menu out at 2 per second while the camera returns. Clearing m_high makes cameraFollow
 * pull the camera back to CAMDIST, and the loop runs at least once and continues until the camera
 * is within CAMDIST+20 or rendering fails. The menu is then deleted and its alpha reset to 1 for
 * reuse.
 */
void menuFade(Xmenu m)
{
m_high=false;
Skier p=m_player;
float alpha = 1;

do  {
    float tsec=xTsec;
    alpha-=tsec*2f;
    if (alpha < 0) alpha = 0;
    m.setAlpha(alpha);
    cameraFollow(tsec,  p.m_heading);
    smoke(true);
    m_terrain.moveTo(p.m_x, p.m_y, p.m_elev, this);
    Xevent.xEventGet();
    } while (xRender() && m_camdist > CAMDIST + 20);

m_camdist=CAMDIST;

m.del();
m.setAlpha(1);
}

// also called by bar menu
void menuMain()
{
	Xsound.stopAll();

	int tw=xScreenWidth; int th=xScreenHeight;

	// Six items: New Game, Continue, Sound, Help, About and Exit. Continue is dropped when there
	// is no game to resume, and View is added when the camera is pulled back.
	int n=6;
	if (!m_continue) n--;

	boolean view=m_camdist>CAMDIST;
	if (view) n++;

	Xmenu mm=new Xmenu(m_sprites, n, "Sound: off");
	mm.add("New Game");

	int x;
	// x is the ID of the item selected first: 0x43 matches the Continue case (67) and 0x4e the New
	// Game case (78).
	if (m_continue)
	    {
        x=0x43;
        mm.add("Continue");
        }
	else
        {
        x=0x4e;
        // After the first menu a game exists, so later menus offer Continue.
        m_continue=true;
        }

	if (view) mm.add("View");


	if (xSoundOff) mm.add("Sound: off");
	else  mm.add("Sound: on ");
	mm.add("Help");
	mm.add("About");
	mm.add("Exit");
	mm.select(x);
	mm.update();

	float alpha=0;
	Skier p=m_player;
	Xsprites sp=m_sprites;
	Group g=mm.m_group;
	// Look mode turns this local heading; the player's heading stays unchanged.
	float heading=m_smokeHeading;
	boolean toView= false;
	for (;;) {
		float tsec=xTsec;
		for (;;) {
			int cmd = mm.input();

			// Until the menu is half faded in, every command but resize counts as no command.
			// Failed rendering or toView fades the menu out and leaves.
			if ((alpha<.5f && cmd!=KEY_RESIZE) || cmd == 0) {
				if (alpha!=1f) {
					alpha += tsec * 2f;
					if (alpha > 1f) alpha = 1f;
					g.setAlphaFactor(alpha);
				}
				// no sense animating snow after scrolling up
				boolean noscroll=m_camdist == CAMDIST;

				cameraFollow(tsec, heading);

				if (noscroll) {
					m_snow.update(tsec, p.m_x, p.m_y, p.m_z);
				}
				smoke(true);
				m_terrain.moveTo(p.m_x, p.m_y, p.m_elev, this);
				// A normal render breaks only the inner loop, so the outer loop takes a fresh
				// frame time; a failed render or toView fades the menu out instead.
				if (xRender() && !toView) break;
				menuFade(mm);
				return;
			}

			switch (cmd)
			    {
				case KEY_LEFT:
				case KEY_RIGHT:
				case 86: // view
				// Arrow keys do nothing while there is no View item.
				if (!view) {
					continue;
				}
				// Look mode fades the menu out; menu, back and fire leave it, and a corner touch sets
				// toView, ending both loops.
				look: do {
					tsec = xTsec;
					if (alpha > 0) {
						alpha -= (tsec * 2);
						if (alpha < 0) {
							sp.remove(g);
							alpha = 0;
						}
						g.setAlphaFactor(alpha);
					}
					Xevent e =Xevent.xEventGet();
					if (e != null)
					{
						switch (e.m_key)
						{
							case KEY_B: // qwerty
							case KEY_BACK: // right physical
							case KEY_A: // left soft
								break look;

							case KEY_TOUCH: // clicked
								if (eject(e)) {
									toView = true;
								}
								break;
							default:
						}
					}

					e=Xevent.xEventLast();
					if (e != null)
					{
						// A drag's dx is used, then halved in the stored event so the turn decays
						// frame by frame, for example 8, 4, 2, 1, 0. Without the reset, -1 >> 1
						// stays -1 and the turn would never stop.
						float headingAdd=e.m_dx;
						if (e.m_dx==-1) e.m_dx=0;
						e.m_dx=e.m_dx>>1;
						switch (e.m_key) {
						case KEY_LEFT:
							// Keys turn at 30 degrees per second.
							headingAdd -= 30 * tsec;
							break;
						case KEY_RIGHT:
							headingAdd += 30 * tsec;
							break;
						case 52:
							headingAdd -= 30 * tsec;
							break;
						case 54:
							headingAdd += 30 * tsec;
							break;
						}
						heading -= headingAdd;
					}
					cameraFollow(tsec, heading);
					smoke(true);
					m_terrain.moveTo(p.m_x, p.m_y, p.m_elev, this);
				} while(xRender() && !toView);
				break;

			case KEY_RESIZE:
				// A resize event with unchanged size is ignored; otherwise the menu is rebuilt for
				// the new size.
				if (tw == xScreenWidth && th == xScreenHeight) {
					continue;
				}
				mm.del();
				menuMain();
				return;
			case KEY_TOUCH:   // direct touch
				if (eject(Xevent.xEventLast())) break;
				continue;
			case KEY_BACK: // right physical
				// On a large screen, back saves and exits; elsewhere it resumes like continue.
				if (m_tv) {
					xPrefsSave(true);
					xExit();
				}
				// fall through
			case KEY_B:  // right soft
			case KEY_A:  // left soft
			case 67:  // continue
				// Resuming starts the player from rest and restarts music.
				m_player.m_speed=0;
				music();
				break;
			case 78:  // new game
				xFadeOut(g);
				sp.remove(g);
				// menuNewGame runs its own loop and starts the game, so this menu returns right
				// after it.
				menuNewGame();
				music();
				return;
			case 83:	// sound
				xSoundOff = !xSoundOff;
				// "on " carries a trailing space so both labels have the same length.
				if (xSoundOff) mm.set(mm.m_selected, "Sound: off");
				else mm.set(mm.m_selected, "Sound: on ");
				continue;
			case 72:	// help
				xFadeOut(g);
	        		sp.remove(g);
			        help();
			        break;
			case 69: // exit
	        		xPrefsSave(true);
	            		xExit();
	      			continue;
			case 65: // about
				xFadeOut(g);
	        		sp.remove(g);
				g.setAlphaFactor(1);
				about();
				break;
	         	default:
	            		continue;
	  	      }
			// Every case that breaks out of the switch, rather than continuing, ends the menu: the
			// next idle pass sees toView, fades the menu out and returns.
			toView=true;
		}
	}
}

void menuNewGame()
{
// Level and track are 1-based here; they are stored back 0-based on Go.
int level=m_level+1;
int track=m_track+1;

int cmd=0;

Xmenu s=new Xmenu(m_sprites, 6, "Buy full version");
s.add("Go");
s.add(m_levelName[level-1], 0x50, m_levelName[1].length());
s.add(xAppend("Trail: ", track));
if (xMusicOff) s.add("Music: off");
else
	{
	if (m_musicTheme==0) s.add("Music: 1  ");
	else s.add("Music: 2  ");
	}
s.add("Buy full version");
s.add("Back", 0x51, 4);
s.select(0x47);
s.update();

float alpha=0;

for (;;) {
	float tsec=xTsec;

	if (alpha<1f)
		{
		alpha+=tsec*2f;
		if (alpha>1f) alpha=1f;
		s.setAlpha(alpha);
		}

	cmd=s.input();
	// Commands are ignored until the menu is half faded in.
	if (alpha<.5f && cmd!=KEY_RESIZE) cmd=0;

	// Left and right act on the selected item by its ID. Left first subtracts 2 and then falls
	// into the same step as right, which adds 1, so the net change is -1. Trail 3 becomes 1 and
	// then 2; trail 1 becomes TRACKN0-1 in training (ending at 3) or TRACKN-1 elsewhere (ending at
	// 7). Right on any other item activates it, while left on it does nothing.
	if (s.m_selected!=null && (cmd==KEY_LEFT || cmd==KEY_RIGHT))
		{
		int filter=s.m_selected.m_mesh.getUserID();
		if (cmd==KEY_LEFT) {
			if (filter == 0x54) {
				if (track == 1) {
					if (level == 1) track = 2;
					else track = TRACKN - 1;
				} else track -= 2;
			} else if (filter == 0x50) {
				if (level == 1) level = LEVELN - 1;
				else level -= 2;

			} else filter = 0;
		}
		cmd=filter;
		}

	// The buy item leaves the loop, fades the menu and calls buyNow.
	if (cmd == 0x42) break;

	if (cmd == 0x47)
		{
		boolean trimmed=false;

		// start at the first trail not yet completed
		while (track>1 && trackTime(level, track-1)==0)
			{
			track--;
			trimmed = true;
			}

		// reset needs the new m_level and m_track already stored.
		m_level=level-1; m_track=track-1;
		reset();
		music();
		menuFade(s);

		if (level == 1) {
			if (track == 1) msg("Follow smoke", "to camp");
		} else if (trimmed) {
			msg(xAppend("Skiing trail ", track),
				"first");
		}
		return;
		}

	switch (cmd)
   		{
	case 0x4d:	// music
		// Each press toggles music. Turning it back on switches theme, so the cycle is theme 1,
		// off, theme 2, off, theme 1.
		xMusicOff = !xMusicOff;
		if (xMusicOff) s.set(s.m_selected,"Music: off");
		else
			{
			if (m_musicTheme==0)
			    {
			    m_musicTheme = 4;
			    s.set(s.m_selected, "Music: 2  ");
			    }
			else
			    {
			    m_musicTheme = 0;
			    s.set(s.m_selected, "Music: 1  ");
			    }
			}
		break;
	case 0x54:	// trail
		track++;
		// Trails wrap from the last back to 1: after TRACKN0 in training, after TRACKN elsewhere.
		if (track == TRACKN+1 ||
			level == 1 && track == TRACKN0+1)
			track = 1;
		s.set(s.m_selected, xAppend("Trail: ", track));
		break;
	case 0x31:
	case 0x32:
	case 0x33:
	case 0x34:
	case 0x50:	// level selection goes back to training
		// Item index 1 is the level and 2 the trail, in the order they were added; both go back to
		// the first entry.
		s.selectIndex(2);
		s.set(s.m_selected, "Trail: 1");
		s.selectIndex(1);
		s.set(s.m_selected, m_levelName[0]);
		level=1;
		track=1;
		break;
	case KEY_TOUCH:       // direct touch
		// Only a corner touch counts as back; other touches are ignored.
		if (!eject(Xevent.xEventLast())) break;
		// fall through
	case 0x51:	// back
	case KEY_B:
	case KEY_BACK:
	case KEY_RESIZE:
		xFadeOut(s.m_group);
		m_sprites.remove(s.m_group);
		menuMain();
		return;
	default: break;
   		}

	Skier p=m_player;
    cameraFollow(xTsec, m_smokeHeading);
    m_snow.update(xTsec, p.m_x, p.m_y, p.m_z);
    smoke(true);
    m_terrain.moveTo(p.m_x, p.m_y, p.m_elev, this);

    // A failed render leaves without starting a game.
    if (!xRender())  return;
}
xFadeOut(s.m_group);
m_sprites.remove(s.m_group);
buyNow();
}

private void buyNow()
{
m_sys.xShowUrl("market://details?id=YOUR_APP_ID");
}

private void about()
{
Xsprites sp=m_sprites;
Xquads q=sp.newSprite(100);
int w=32+sp.stringWidth("support@studio.example");
int h=m_sprites.m_fontHeight;
int h1=h*6+h;
sp.box(w, h1);
sp.seekXy(0, h);
sp.showCenter("Backcountry Ski 1.1.7", w);
if (!UNLOCKED) sp.showCenter("Lite - Training only", w);
sp.showCenter("Copyright 2022", w);
sp.showCenter("Example Studio", w);
sp.showCenter("support@studio.example", w);
sp.update();
// The negated, shifted value centres the box vertically in sprite coordinates.
int y=-(xScreenHeight-h1)>>1;
// Too wide for the screen: scale down by screen/width, for example 400 pixels on a 320 screen
// gives 0.8, and move y so the box stays in place.
if (w>xScreenWidth)
    {
    float s1=1f*xScreenWidth/w;
    q.m_mesh.setScale(s1, s1, s1);
    w=(int)(w*s1);
    y+=(int)(h1-s1*h1);
    }

q.setXyz((xScreenWidth-w)>>1, y, 0f);

xFadeIn(q.m_mesh);
for (;;)
    {
    char cmd=waitKey(0);
    // '*' or a touch within 40 pixels of the top-right corner shows the frame rate instead of
    // closing. The check on m_fpsElapsed also closes the box when no time has been counted, which
    // avoids dividing by zero.
    boolean fps=cmd=='*';
    if (cmd==KEY_TOUCH)
        {
        Xevent e=Xevent.xEventLast();
        if (e!=null && e.m_x > xScreenWidth-40 && e.m_y<40) fps=true;
        }
    if (!fps || m_fpsElapsed==0)
        {
        xFadeOut(q.m_mesh);
        sp.del(q);

        Xevent.xEventGet();
        return;
        }
    // show the frame rate
    sp.showCenter(xAppend("fps ", m_fpsFrames*1000/m_fpsElapsed), w);
    sp.update();
    xRender();
    m_fpsElapsed=0;
    m_fpsFrames=0;
    }
}

private void help()
{
int pad=xScreenWidth>>4;
Xsprites sp=m_sprites;


int r=10;
// r first sizes the sprite at 1000 quads, then becomes the number of visible lines. With a
// 480-pixel screen and 16-pixel font, h1 = 432 and r = 27.
Xquads q=sp.newSprite(r*100);
int h=m_sprites.m_fontHeight;
int w=xScreenWidth-(2*pad+16);
int h1=xScreenHeight-48;
if (w>640)  w=640;
if (h1>r*100)  h1=r*100;
r=(h1)/h;
h1=r*h; // round down
sp.box(w, h1);

int pos=q.getPos();
int x=pad>>1;
int y=h;
int w1=w-pad;
StringBuffer sb=new StringBuffer();

InputStream is=null;
try
    {
    // help.txt is read one byte at a time into sb while x tracks the line width and y counts
    // lines.
    sb.append("help.txt");
    is=xResOpen(sb);
    sb.setLength(0);
    for (;;)
        {
        int ch=is.read();
        if (ch==-1)
            {
            is.close();
            break;
            }
        sb.append((char)ch);
        if (ch=='\n')
            {
            y+=h;
            x=pad>>1;
            }
        else
            {
            if (ch!='\r')
                {
                // word wrap: turn the last space into a line break
                if ((x+=sp.charWidth((char)ch))>=w1)
                    {
                    y+=h;
                    x=pad>>1;
                    // The scan walks back to the last space, adding the widths of the characters
                    // after it, so x starts the new line with the carried word's width.
                    int i=sb.length()-1;
                    for (; i>=0; i--)
                        {
                        char ch1=sb.charAt(i);
                        if (ch1==' ') break;
                        x+=sp.charWidth(ch1);
                        }
                    sb.setCharAt(i, '\n');
                    }
                }
            }
        }
    }
catch(IOException exc) {}

// Highest first line the view may scroll to: newlines in the text minus visible lines, plus 2. For
// example, 40 newlines with r = 27 gives 15.
int maxy=((y/h)-1)-r+2;
int lasty=h1-pad;
sp.seekXy(w1, lasty);
sp.show(IDOWN);    // scroll down mark
sp.seekXy(pad>>1, h);

int ypgdn=h1-h;

sp.show(sb, 0, pad>>1, ypgdn);
sp.update();

// Touch tests use this positive y from the top; the quad itself is placed at -y.
x=(xScreenWidth-w)>>1;
y=(xScreenHeight-h1)>>1;
q.setXyz(x, -y, 0f);
int rightq=x+w;
int xbtn=rightq-pad;
int ybtn=h1+y;

xFadeIn(q.m_mesh);

boolean done=false;
int delta=0;
int line=0;
int index=0;

Xevent e;



while (xRender() && !done)
    {
    for (e=Xevent.xEventGet(); e!=null; e=Xevent.xEventGet()) {
        // Drags left of the scroll column scroll the text. Events at (0,0) carry a relative dy
        // that is scaled by pad/4.
        if (e.m_x < xbtn) {
            if (e.m_x==0 && e.m_y==0) {
                delta -= (pad >> 2) * e.m_dy;
            } else {
                delta += e.m_dy;
            }
        }
        switch (e.m_key) {
            case 53:case KEY_A:case KEY_B:case KEY_RESIZE:case KEY_BACK:done=true;break;
            // A corner touch or a touch above the box closes help.
            case KEY_TOUCH:if (eject(e) || e.m_y < y) {
                    done=true;
            }
            break;
        }
    }

    // Held keys and touches keep scrolling on every frame.
    if ((e=Xevent.xEventLast()) == null) continue;

    switch (e.m_key)
	    {
	case 50:
		delta -= h;
		break;
	case 56:
		delta += h;
		break;
	case KEY_DOWN:
		delta += h;
		break;
	case KEY_UP:
		delta -= h;
		break;
	case KEY_TOUCH:  // touch at the top or bottom of the box
	    if (e.m_x<xbtn || e.m_x>rightq || e.m_y<y || e.m_y>ybtn) break;
	    if (e.m_y<=y+40) delta=-h;
	    else if (e.m_y>=ybtn-40) delta=h;
	    break;
	}

    if (delta != 0) {

        // Delta in pixels becomes whole lines by scanning sb for newlines. Going back with delta =
        // -h crosses two newlines (delta goes 0 and then h, line drops by 2). The forward loop
        // then passes one newline again, landing at the start of the previous line, a net change
        // of one line.
        if (delta < 0) {
            for (; delta < h && index > 0; index--) {
                if (sb.charAt(index) == '\n') {
                    delta += h;
                    line--;
                }
            }
        }

        // Forward scrolling is capped at maxy.
        while (delta > 0 && line < maxy)
            {
            if (sb.charAt(index)=='\n') {
                delta -= h;
                line++;
            }
            index++;
            }


        sp.setCurrent(q);
        sp.seek(pos, pad>>1, h);
        sp.show(sb, index, pad >> 1, ypgdn);

        // show scrollers
        if (line > 0) {
            sp.seekXy(w1, 4);
            sp.show(IUP);
        } else delta = 0;
        if (line < maxy) {
            sp.seekXy(w1, lasty);
            sp.show(IDOWN);
        } else delta = 0;

    sp.update();
    }
}

xFadeOut(q.m_mesh);
sp.del(q);
}

void debug()
{
}

/**
 * Treats a touch in the top-left 100 by 100 pixels as a back or camera button and plays a click.
 */
boolean eject(Xevent e)
{
if (e==null) return false;
if (e.m_x<100 && e.m_y<100)
	{
	Xsound.play("click");
	return true;
	}
return false;
}

/**
 * Reads a little-endian 16-bit value. The low byte is masked and the high byte keeps its sign, so
 * the range is -32768..32767: bytes 0x34 and 0x12 give 0x1234.
 */
private int pget(int i)
{
return (m_prefs[i]&0xff)|(m_prefs[i+1]<<8);
}

/**
 * Stores the low 16 bits of v, low byte first.
 */
private void pset(int i, int v)
{
m_prefs[i]=(byte)(v);
m_prefs[i+1]=(byte)(v>>8);
}

@Override
public void xPrefsSave(boolean fromExit)
{
// Health is halved to fit. Full health 65536 becomes 32768, which pget would read back as -32768,
// so it is lowered to 32767.
int pos=m_player.m_health>>1;
if (pos==32768) pos--;
float x=m_player.m_x, y=m_player.m_y;
// Location is kept only when saving on exit with health left; zero location means init offers no
// Continue.
if (!fromExit || pos==0)
	{
	x=0; y=0;
	}

int b=0;
if (xSoundOff) b|=1;
if (xMusicOff) b|=2;
b|=m_musicTheme;
pset(PREF_SOUND, b);
pset(PREF_LEVEL, m_level);
pset(PREF_HEALTH, pos);
pset(PREF_TRACK, m_track);
pset(PREF_LOC_X, (int)x);
pset(PREF_LOC_Y, (int)y);

xPrefsWrite("bcski", m_prefs);
}

@Override
public void run()
{

init();

// Keeps the title on screen for 1.5 s before the menu.
xWait(1500);
menuMain();

ski();
// ski returns only when m_stop is set after the camera view.
m_sys.xExited();
}


void ski()
{
Skier p=m_player;
float heading;
m_high=false;
do
    {
    // Each frame starts from the player's heading. f0 gathers the turn and f1 the speed change
    // from every queued event, or from the last held event when the queue is empty.
    heading=p.m_heading;

    float tsec=xTsec;

    float f1=0, f0=0;	// f0 turn, f1 speed change
    Xevent e=Xevent.xEventGet();

    do {
        if (e==null) {
            if ((e=Xevent.xEventLast())==null) break;
        }
        else
            {
            // Events with x = 0 carry relative motion and are used whole; touch drags are
            // quartered. Both are clamped to a turn of ±5 and a speed change of -3..1.
            if (e.m_x==0) {
                f0-=e.m_dx;
                f1 += e.m_dy;
            }
            else {
                if (e.m_dx>0) f0 -= (e.m_dx>>2);
                else if (e.m_dx<0) f0 += ((-e.m_dx)>>2);
                if (e.m_dy>0) f1 += (e.m_dy>>2);
                else if (e.m_dy<0) f1 -= ((-e.m_dy)>>2);
            }

            if (f0 < -5) f0 = -5;
            else if (f0 > 5) f0 = 5;
            if (f1 < -3) f1 = -3;
            else if (f1 > 1) f1 = 1;


            switch (e.m_key) {
            case KEY_TOUCH:   // camera button
                if (!eject(e)) break;
                view();
                heading=p.m_heading;
                e.m_key = 0;
                // A zero frame time keeps the time spent in the camera view from being applied to
                // the player.
                tsec=0;
                break;
            case 48:case 53:case KEY_B:case KEY_BACK:
                view();
                heading=p.m_heading;
                e.m_key = 0;
                // m_stop set during the view ends skiing and, through run, the app.
                if (m_stop) {
                    return;
                }
                tsec=0;
                break;
            }
            }

        switch (e.m_key) {
            case KEY_UP:
            case KEY_A:case 50:
                // While crashed, forward turns the skier instead of pushing. Pushing works only
                // near the ground, adding 18 per second below speed 20 and 1 per second above.
                if (p.crashed()) f0 += 50*tsec;
                else if (p.m_air<.1f) {
                    if (p.m_speed < 20) {
                        p.animate(Skier.A_SKATE);
                        f1 += 18*tsec;
                    }
                    else {
                        p.animate(Skier.A_CRUISE);
                        f1 += tsec;
                    }
                }
                break;
            case KEY_DOWN:
            case 56:
                p.animate(Skier.A_BRAKE);
                f1 -= 8*tsec;
                break;

            case KEY_LEFT:
            case 52:
                f0 += 50*tsec;
                break;

            case KEY_RIGHT:
            case 54:
                f0 -= 50*tsec;
                break;
            }

        e=Xevent.xEventGet();
        } while (e!=null);




    boolean crashed=p.crashed();

    if (crashed) {
        // A crashed skier spins by a quarter of the speed and brakes at 9 per second, and the turn
        // is limited to ±1.
        if (p.m_speed>1f) {
            heading += p.m_speed*.25f;
            f1 = -tsec*9;
            }
        else
            {
            f1=-0.000001f;		// < 0 to stay below the crash threshold
            }
        if (f0<0) f0=-1;    // limit
        else if (f0>0) f0=1;
        }

    if (f0!=0f) {
        // m_turn sums the turn and decays toward 0 at 60 per second while not turning. Bank is
        // -m_turn/4, clamped to ±20: an m_turn of 100 gives -25, clamped to -20, with m_turn reset
        // to 80 to match.
        m_turn+=f0;
        heading+=f0;

        if (p.m_speed<10)
            p.animate(Skier.A_SKATE);
        else {
            // Only sharp turns on the ground play the turn sound.
            if ((f0 < -3 || f0 > 3) && !crashed && p.m_z == p.m_elev)
                Xsound.playBackground("turn");
        }
    }
    else
	{
        if (m_turn > 0) {
        	if ((m_turn -= (xTsec*60)) < 0) m_turn = 0;
        	}
        else if (m_turn<0) {
        	if ((m_turn += (xTsec*60)) > 0) m_turn = 0;
                }
        }

    float bank=m_turn*-.25f;
    if (bank < -20) {
        bank = -20;
        m_turn = 80;
    }
    else if (bank > 20) {
        bank = 20;
        m_turn = -80;
    }
    p.m_bank = bank;

    if (f1!=0f) {

         if (f1 < -2 && !p.crashed()) {
	        p.animate(Skier.A_BRAKE);
            }
        p.speedAdd(f1);
    }
    else if (f0==0f)
	{
	// With no input, animation follows speed: occasional idle below 2, cruise below 16, fast
	// above.
	if (p.m_speed < 2f) {
		if (xRan()<327) p.animateNext(Skier.A_IDLE);
		}
	else if (p.m_speed < 16f)
		{
		p.animateNext(Skier.A_CRUISE);
		}
	else {
		p.animate(Skier.A_FAST);
		}
	}

    if (m_high) {
    	// The high view moves only the camera; the player is not stepped.
    	cameraFollow(tsec, heading);
	}
    else
	{
        p.headingSet(heading);
        p.step(tsec);
        cameraFollow(tsec, heading);
    	}
    m_snow.update(tsec, p.m_x, p.m_y, p.m_z);
    smoke(false);
    spray();

    m_terrain.moveTo(p.m_x, p.m_y, p.m_elev, this);
    balls();

    // Music is rechecked once per second of accumulated frame time.
    if (!Xsound.m_nomix && (m_timer += xTms) >= 1000) {
        m_timer -= 1000;
	    music();
    }
    } while (xRender());

}


/**
 * Steps the balls that are visible or within 64 of the player, and plays a sound for visible balls
 * within BALLD. A hidden ball beyond 64 can be released again uphill and out of sight. The release
 * timer must fall below -1000 ms while the player descends faster than 1, and only one ball is
 * released per frame.
 */
void balls()
{
int a=m_ballStep+1;
m_ballStep = a==BALLN ? 0 : a;
// m_lx is a scratch vector that smoke also uses.
Xvector p=m_lx;

// a new ball may only be released now and then while going downhill
boolean play=(m_ballTimer-=xTms) < -1000 && m_player.m_vel.m_z < -1;


for (a = 0; a < BALLN; a++)
    {
    Ball b=m_balls[a];
    boolean vis;
    p.set(b);
    p.subtract(m_player);
    float dist1=p.magnitudeApprox();

    vis = xVisible(b.m_x, b.m_y, b.m_z, b.m_radius);
    b.m_node.setRenderingEnable(vis);
    if (vis)
        {
        b.step(xTsec);
        if (dist1<BALLD)
            {
            // A ball plays the bounce sound once, then the avalanche sound while near.
            if (b.m_bounce)
                {
                b.m_bounce=false;
                Xsound.playBackground("bounce");
                }
            else
                Xsound.playBackground("avalanche");
            }
        }
    else if (dist1>64)
        {
        if (play)
            {
            float nx=m_player.m_x+xRanRange(-BALLD,BALLD), ny=m_player.m_y+xRanRange(-BALLD,BALLD);
            float nz=m_terrain.heightMesh(nx, ny);
            // restart the ball uphill of the player and out of sight, aimed ahead of the player
            if (nz>m_player.m_z && !xVisible(nx, ny, nz, b.m_radius))
                {
                m_ballTimer=0;
                b.set(nx,ny,nz);
                Xvector v=b.m_vel;
                v.set(m_player);
                // The velocity is (player + player velocity*force - ball)*1.75/force. The ball
                // therefore reaches the player's predicted spot after force/1.75 seconds. force
                // lies between 2 and 6 (2 plus up to 16/4).
                float force=2+xRanRange(0,16)*(1/4f);
                v.addMul(m_player.m_vel, force);
                v.subtract(b);
                v.multiply(1.75f/force);
                play=false;
                }
            }
        }
    else
	{
        b.step(xTsec);
    	}
    }
}

/**
 * Parks every ball and its spray far out of sight, at the same spot init uses.
 */
private void ballsUp()
{
for (int a=0; a<BALLN; a++)
	{
    Ball b=m_balls[a];
	b.m_node.setTranslation(9999,9999,9999);
	b.m_spray.m_mesh.setTranslation(9999,9999,9999);
	}
}


/**
 * Shows two centred lines in a box sized to the wider line plus 32, scaled down if wider than the
 * screen, until any key.
 */
private void msg(String s1, String s2)
{
Xsprites sp=m_sprites;
Xquads q=sp.newSprite(80);

int w=sp.stringWidth(s1);
int w1=sp.stringWidth(s2);
if (w1>w) w=w1;
w+=32;
int h=m_sprites.m_fontHeight;
int h1=h*4;
sp.box(w, h1);
sp.seekXy(0, h);
sp.showCenter(s1, w);
sp.showCenter(s2, w);
sp.update();
int y=-(xScreenHeight-h1)>>1;
if (w>xScreenWidth)
    {
    float s=1f*xScreenWidth/w;
    q.m_mesh.setScale(s, s, s);
    w=(int)(w*s);
    y+=(int)(h1-s*h1);
    }

q.setXyz((xScreenWidth-w)>>1, y, 0f);

xFadeIn(q.m_mesh);
waitKey(0);
xFadeOut(q.m_mesh);
sp.del(q);
}

void music()
{
// With music off, wind plays on channel 1 with 100 repeats.
if (xMusicOff)
    {
    Xsound.playNext(1, "wind", 100);
    return;
    }

int theme=0;
// At speed the track is picked at random within the theme; otherwise the theme's first track
// plays.
if (m_player.m_speed > 4)
    {
    theme=(xRanRange(0,MUSICN-1));
    }
theme+=m_musicTheme;
Xsound.playNext(1, m_music[theme], MUSRPT);
}

/**
 * Starts the named track at once, unlike playNext.
 */
void music(String s)
{
Xsound.play(1, s, MUSRPT);
}

/**
 * Places the camera behind the player at the given heading. Eases m_camdist toward CAMFAR or
 * CAMDIST, and treats any distance beyond 2*CAMDIST as the high view. Sets the camera pitch used
 * by skyUpdate.
 */
void cameraFollow(float tsec, float heading)
{
Skier p=m_player;
Terrain tn=m_terrain;

float x=p.m_x;
float y=p.m_y;

// The aim point is midway between the player's height and the ground height below.
float z=(p.m_z+p.m_elev)*.5f;
boolean high=m_high;
float ztarget;

if (high) ztarget=CAMFAR;
else ztarget=CAMDIST;

// move the camera distance towards the target
float camdist=m_camdist;
float d=ztarget-camdist;
if (d < -1f || d > 1f)
	{
	// Moves by the gap times tsec, so the approach slows as it nears the target; gaps within ±1
	// are left alone.
	ztarget=camdist+d*tsec;
	m_camdist=ztarget;
	if (ztarget>CAMDIST*2) high=true;
	}

float f0;
// The heading difference is wrapped into -180..180 so the camera turns the short way: 170 to -170
// is +20, not -340.
for (f0=heading-m_camHeading; f0 < -180; f0+=360) ;
for (; f0 > 180; f0-=360) ;

xCameraHeadingSet(m_camHeading+f0*tsec);

float dx=m_camSin*ztarget;
float dy=-m_camCos*ztarget;
float cz;

if (high)
	{
	float hz=tn.heightBicubic(x+dx, y+dy);
	cz=(hz<z ? z : hz)+.25f*ztarget;
	}
else
	{
	// keep the camera above the ground at a fixed distance
	float hz=tn.heightMesh(x+dx, y+dy);
	float h=(hz<z ? z : hz)-z;
	// The camera is raised to the ground height and its horizontal offset shrunk so its distance
	// stays about 10. A rise of 0 keeps scale 1; a rise of 10 gives about 0.71.
	float s=10f/xDistApprox(h, 10f);
	dx*=s; dy*=s;
	cz=h*s+z;
	}

// shake the camera at the start of the crash animation
if (p.m_animFirst==Skier.A_CRASH && (p.m_anim - p.m_animFirst)<250) {
	float s=.2f;
	dx+=(xRanRange(-1,1)*s);
	dy+=(xRanRange(-1,1)*s);
	}

set(dx+x, dy+y, cz+2.5f);
// set places this app's own position, which smoke measures from.
xCameraLookAt(x, y, 2.5f+z);

m_camPitch=xAtan2(cz-z, ztarget);

if (high) m_camPitch*=.5f;
}


/**
 * Places the goal and smoke for the current level and track. Training goals lie 500 + 100 per
 * track away: track 2 gives 700. Other levels use 2000, 2500 or 3000. The heading comes from
 * m_heading[level*TRACKN+track], so level 0 track 2 reads 90.
 */
void goalSet()
{
Xvector g=m_goal;
Skier p=m_player;
int range;
int t=m_track;
int l=m_level;

if (l==0)	range=500+t*100;
else if (l==1)	range=2000;
else if (l==2)	range=2500;
else range=3000;

p.m_barTick=(range*125) / 64;

m_smokeHeading=m_heading[l*TRACKN+t];

m_smoke.reset();

for (;;)
	{
	p.headingSet(m_smokeHeading);
	xCameraHeadingSet(180+m_smokeHeading);
	g.set(0f, range, 0);
	g.rotate2d(m_smokeHeading);

	float x=g.m_x;
	// Integer division truncates y to a multiple of the tree spacing.
	float y=(xF2x(g.m_y)/Trees.TSPACEY*Trees.TSPACEY)*I2F;	// snap y to a fixed step
	float z=m_terrain.heightBicubic(x, y)+15;
	g.m_z=z;
	// A zero height result is rejected and the heading turned 10 degrees; the loop has no other
	// exit.
	if (z!=0f)
		{
		m_smoke.update(0,x,y,z-SMOKEDEPTH);
		m_tent.setRenderingEnable(false);
		return;
		}
	m_smokeHeading+=10;
	}
}

private void skyInit()
{
// Small screens get no sky, so m_sky stays null and the other sky methods return early.
if (xScreenWidth <= 240 || xScreenHeight <= 240) return;

xWorld.getBackground().setColorClearEnable(!BGCLEAR);	// the sky covers the background

Xquads q=new Xquads(1, null, null);

skyTexture();
// The quad spans -2048..2048 wide and SKYH tall, with u running 0..4 so the texture repeats four
// times across.
int w=SKYW*2, h=SKYH/2;
q.setVertex(0, -w, h, 0, 0, 0);
q.setVertex(1, -w, -h, 0, 0, 1);
q.setVertex(2, w, h, 0, 4, 0);
q.setVertex(3, w, -h, 0, 4, 1);
m_sky=q;

q.update(1f,1f, null);
m_skyt=new Transform();
skyUpdate();
}

/**
 * Loads each level's sky texture once, caches it and sets it on the sky quad.
 */
private void skyTexture()
{
if (m_sky==null) return;

Texture2D t;

if (m_level==2)
    {
    if (m_sky2==null) m_sky2=xLoadTexture("skyalps", true, false);
    t=m_sky2;
    }
else if (m_level==3)
    {
    if (m_sky3==null) m_sky3=xLoadTexture("skyhimalayas", true, false);
    t=m_sky3;
    }
else
    {
    if (m_sky1==null) m_sky1=xLoadTexture("skysierra", true, false);
    t=m_sky1;
    }

t.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);

m_sky.m_appearance.setTexture(0, t);
}


/**
 * Copies the camera transform and places the sky quad just inside the far plane. The quad shifts
 * sideways with heading and vertically with pitch, scaled by m_czmax*SKYSCALE and by a further 0.8
 * in landscape.
 */
private void skyUpdate()
{
if (m_sky==null) return;
Transform t=m_skyt;

Xquads q=m_sky;

xCamera.getTransform(t);
float m = m_czmax *SKYSCALE ;
if (xScreenWidth>xScreenHeight) m*=.8f;
// Heading times pixels per degree, wrapped into one texture width: 100 degrees gives 1137.8,
// wrapped to 113.8.
float x=m_camHeading*SKYPD;
while (x>=(SKYW/2)) x-=SKYW;
while (x < -(SKYW/2)) x+=SKYW;
x*=m;

float y=(m_camPitch-(xScreenWidth>xScreenHeight? 20 : 5))*(SKYPD*m);

// At the default far plane the quad sits at depth -255, otherwise at 95% of the far distance.
t.postTranslate(x, y, m_czmax==256 ? -255: -(m_czmax-0.05f*m_czmax));
t.postScale(m, m, 1);

q.m_mesh.setTransform(t);
}


/**
 * Updates sky and smoke and ends the run at the goal. Shows the tent once within 200 of the goal.
 * Calls gameOver within 20 of the goal or with no health left, unless air is true; menus and the
 * view pass true so they never end the game.
 */
private void smoke(boolean air)
{
skyUpdate();
m_smoke.update(xTsec);

Skier p=m_player;
p.panelResize();
Xvector d=m_lx;
Xvector g=m_goal;
float gx=g.m_x;
float gy=g.m_y;

d.set(gx-m_x, gy-m_y, g.m_z-m_z);

float dist=d.magnitudeApprox();
d.m_z-=SMOKEDEPTH;
if (dist<200 && !m_tent.isRenderingEnabled())
	{
	float gz=m_terrain.heightMesh(gx, gy);
	m_tent.setTranslation(gx, gy, gz);
	m_tent.setRenderingEnable(true);
	}

if ((!(dist<20) && p.m_health>0) || air)
	{
	dist+=20;
	// In the normal view the smoke is pulled in along its direction to stay inside the far plane.
	// The high view or a larger far plane draws it at the goal, scaled by distance/256.
	if (dist>m_czmax) d.multiply(m_czmax/dist);
	float f1;
	if (!m_high && !(m_czmax>256))
		{
		f1=1;
		m_smoke.setXyz(m_x+d.m_x, m_y+d.m_y, m_z+d.m_z);
		}
	else
		{
		f1=dist/256;
		m_smoke.setXyz(g.m_x, g.m_y, g.m_z);
		}

	m_smoke.m_mesh.setScale(f1,f1,f1);
	return;
	}
gameOver();
}

private void spray()
{
Xparticles pc=m_spray; if (pc==null) return;
Skier p=m_player;

// Spray is made only when moving faster than 3 on the ground outside the high view.
if (p.m_speed > 3 && p.m_z == p.m_elev && !m_high)
	{
    Xvector v=p.m_vel;
    int x=xF2x(v.m_x)>>1, y=xF2x(v.m_y)>>1, z=(xF2x(v.m_z)>>1)+(1<<17);

    int i=pc.m_i;
    // One particle per 8 ms of frame time: a 33 ms frame emits 4, written round the particle ring
    // from m_i.
    int n=xTms>>3;
    int x1,y1,z1;

    for (int a=0; a<n; a++)
        {
        if (++i>=pc.m_n) i=0;

        x1 = xRan()-32768;
        y1 = xRan()-32768;
        z1 = xRan()-32768;
        // Random offsets centred on zero spread both the start position and the velocity.
        pc.set(i, x1>>1, y1>>1, z1>>1, x+x1, y+y1, z+z1);
        }
    pc.m_i=i;
    }

pc.update(xTsec, p.m_x, p.m_y, p.m_z);
}


/**
 * Draws the title texture centred, sized to the shorter screen side minus 32 over 256 and capped
 * at 1.5. A 320 by 480 screen gives 288/256 = 1.125. The sprite is removed after several frames.
 */
private void title()
{
xRender();
if (m_title==null) m_title = xLoadTexture("title", false, false);


Appearance ap=new Appearance();
ap.setTexture(0, m_title);

Xquads q=new Xquads(1, ap, null);
q.square(0, 128,128,0);

int s=xScreenWidth;
if (s>xScreenHeight) s=xScreenHeight;
s-=32;

float s1=1f*s/256;
if (s1>1.5f) s1=1.5f;

q.m_mesh.setScale(s1,s1, 1);
q.update(1,1,null);

m_sprites.m_group.addChild(q.m_mesh);
q.setXyz(xScreenWidth>>1, xScreenHeight>>1,0);
xRender();
for (int x=0; x < 5; x++) xRender();
m_sprites.del(q);
}

/**
 * Takes 1-based level and track and reads the same slot gameOver writes with 0-based values.
 */
private int trackTime(int level, int track)
{
return pget(PREF_TIMES+((level-1)*TRACKN + (track-1))*2);
}

/**
 * Loads each level's tree texture once and caches it.
 */
private Texture2D treeTexture()
{
Texture2D t=null;

if (m_level==2)
    {
    if (m_treea==null) m_treea=xLoadTexture("treea", false, true);
    t=m_treea;
    }
else if (m_level==3)
    {
    if (m_treeh==null) m_treeh=xLoadTexture("treeh", false, true);
    t=m_treeh;
    }
else
    {
    if (m_tree==null) m_tree=xLoadTexture("tree", false, true);
    t=m_tree;
    }

return t;
}

// look at the area from high above
private void view()
{
// Switches to the high view with no trees, no fog and a 4096 far plane. Once the camera passes 125
// it opens the main menu. It then pulls back, restores trees, fog and the far plane, drops the
// player to the ground and hides the tent so smoke places it again.
Skier p=m_player;

m_high=true;
m_snow.off();


m_terrain.init(m_tsnow, null, 24);

p.setXyz(p.m_x, p.m_y, m_terrain.heightMesh(p.m_x, p.m_y));

Tsquare.fog(false);

xCameraFovZminZmax(FOV, 2.0f, 256*16.0f);
ballsUp();
do
    {
    cameraFollow(xTsec, p.m_heading);
    smoke(true);
    spray();

    m_terrain.moveTo(p.m_x, p.m_y, p.m_elev, this);

    if (m_camdist>125) {
        menuMain();
        break;
        }
    } while (xRender());


m_high=false;

while (m_camdist>CAMDIST+20 && xRender())
    {
    cameraFollow(xTsec, p.m_heading);
    smoke(true);
    m_terrain.moveTo(p.m_x, p.m_y, p.m_elev, this);
    }
m_camdist=CAMDIST;

m_terrain.init(m_tsnow, treeTexture(), 23);

p.m_z = m_terrain.heightMesh(p.m_x, p.m_y);
p.m_vel.set(0f,0f,0f);

m_tent.setRenderingEnable(false);
Tsquare.fog(true);
xCameraFovZminZmax(FOV, 1.0f, 256.0f);

xWait(0);
}


/**
 * Reloads terrain, trees, goal and player for the current level and track.
 */
private void reset()
{
levelInit();
Trees.m_ap.setTexture(0, treeTexture());

goalSet();
m_player.reset();
m_turn=0f;
}

void gameOver()
{

Skier p=m_player;
int i=p.m_health;
// Health is scaled so 65536 maps to 100. The clamped percentage is the score, and 0 ends the game
// with a crash.
i=(i*100)>>16;
if (i<0) i=0;
else if (i>100) i=100;
int endgame=(i <= 0? 1 :0);
if (endgame!=0) p.crash();
else p.animate(Skier.A_BRAKE);


Xsprites sp=m_sprites;
Xquads q=sp.newSprite(60);
String s="Peak conquered!";
int w=16+sp.stringWidth(s);
int h=m_sprites.m_fontHeight;
int h1=h*7;
sp.box(w, h1);
sp.seekXy(0, h);
int level=m_level+1;
int track=m_track+1;


if (endgame != 0) {
	sp.showCenter("You're smoked", w);
	music("lost_game");
} else {
	if (m_track==TRACKN-1) sp.showCenter(s, w);
	else sp.showCenter("You made it!", w);
	music("won_game");
}
sp.showCenter(xAppend("Peak: ", level), w);
sp.showCenter(xAppend("Trail: ", track), w);

sp.showCenter(xAppend("Score: ", i), w);
int best=trackTime(level, track);

// A score at least equal to the best replaces it, which also marks the trail as done for
// menuNewGame.
if (i>=best)
	{
    int pos=PREF_TIMES+((m_level*TRACKN + m_track)<<1);
	pset(pos, best=i);
	}

sp.showCenter(xAppend("Best: ", best), w);

if (endgame == 0) {
	// A finished trail advances the track. Training wraps after TRACKN0 trails; other levels move
	// to the next level after TRACKN trails, and after the last level go back to level 1. Either
	// wrap clears m_continue.
	m_track++;
	if (m_level == 0) {
		if (m_track == TRACKN0) {
			m_track = 0;
			m_continue = false;
		}

	} else if (m_track == TRACKN) {
		m_level++;
		if (m_level >= LEVELN) {
			m_continue = false;
			m_level = 1;
		}
		m_track = 0;
	}
	p.m_health = 65536;
}
// Saving without the exit flag zeroes the stored location.
xPrefsSave(false);
sp.update();

q.setXyz((xScreenWidth-w)>>1, -(xScreenHeight-h1)>>2, 0f);
float alpha=0;
Xvector v=p.m_vel;
Xevent e;

// Fades the result in over one second while halving the player's ground speed each frame. Waits
// until fully shown and one of the listed keys arrives.
do    // fade in, let the player slow down
    {
    float tsec=xTsec;

    alpha+=tsec;
    if (alpha>1) alpha=1;
    q.setAlpha(alpha);

    if (p.m_speed<1) v.m_x=v.m_y=0;
    v.m_x*=.5f; v.m_y*=.5f;

    p.m_timer=0;
    p.step(tsec);
    cameraFollow(xTsec, p.m_heading);
    m_terrain.moveTo(p.m_x, p.m_y, p.m_elev, this);
    m_snow.update(tsec, p.m_x, p.m_y, p.m_z);
    smoke(true);
    spray();
    balls();
    e=Xevent.xEventGet();
    } while ((alpha!=1 || e==null || (e.m_key!=KEY_TOUCH && e.m_key!=KEY_A && e.m_key!=KEY_B && e.m_key!=KEY_UP && e.m_key!=KEY_BACK && e.m_key!=KEY_RESIZE)) && xRender());
xFadeOut(q.m_mesh);
ballsUp();
sp.del(q);
reset();


// After a full round the title shows for up to 5 s with the world hidden.
if (!m_continue)
	{
	xWorld.setRenderingEnable(false);
	xWorld.getBackground().setColorClearEnable(true);
	music();
	title();
	waitKey(5000);
	if (m_sky!=null) xWorld.getBackground().setColorClearEnable(false);
	xWorld.setRenderingEnable(true);
	}

menuNewGame();
}

/**
 * Polls every 100 ms, or the timeout if shorter, and ignores arrows and resize. Keys and touches
 * in the first 500 ms are dropped unless the timeout is below 500. Returns 0 on timeout, size
 * change or a failed wait.
 */
char waitKey(int timeout)	// ms, 0 waits without end
{
if (timeout==0) timeout=Integer.MAX_VALUE;
char c=0;
Xevent e;
int s=100;
if (s>timeout) s=timeout;
int repress=500;	// ignore keys still held from before
if (repress>timeout) repress=0;


while (c==0 && !m_sizeChanged && xWait(s))
	{
    for (e=Xevent.xEventGet(); e!=null; e=Xevent.xEventGet())
    	{
    	switch (e.m_key)
			{
			case KEY_LEFT:case KEY_RIGHT:case KEY_UP:case KEY_DOWN:break;
			case KEY_RESIZE:break;
			case KEY_TOUCH: if (repress > 0) break;
            	// A corner touch maps to KEY_B; a tap without drag gives KEY_TOUCH.
            	if (eject(e)) c=KEY_B;
        		else if (e.m_dx==0 && e.m_dy==0) c=KEY_TOUCH;
            	break;
	        default:if (repress > 0) break;
            	c=(char)e.m_key;
                break;
        }
    }
 	if ((timeout -= xTms) <= 0) break;
    	repress-=xTms;
	}
xWait(0);
return c;
}
}
