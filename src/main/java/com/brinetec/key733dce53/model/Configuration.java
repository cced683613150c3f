/*
 * Models an app's configuration as plain public-field objects: a list of screens (State subclasses
 * tagged with a StateType) plus welcome, server, dock, resource, payment and look-and-feel
 * settings. Free-layout screens carry a tree of Control nodes rooted at mainControl, where
 * Container nodes keep ordered children and each control subclass builds its on-screen counterpart
 * through makeCT. Navigation goes from an action string through getOnSelectState, which parses it
 * with Action and resolves the target id with getStateFromId over states. The states list must be
 * assigned before any lookup or addState call, since nothing here creates it.
 */
package com.brinetec.key733dce53.model;

import android.content.Context;

import com.brinetec.key733dce53.controls.ct.AudioCT;
import com.brinetec.key733dce53.controls.ct.ButtonCT;
import com.brinetec.key733dce53.controls.ct.ControlCT;
import com.brinetec.key733dce53.controls.ct.DateTimeCT;
import com.brinetec.key733dce53.controls.ct.DropDownListCT;
import com.brinetec.key733dce53.controls.ct.DynamicListCT;
import com.brinetec.key733dce53.controls.ct.DynamicListItemCT;
import com.brinetec.key733dce53.controls.ct.FooterCT;
import com.brinetec.key733dce53.controls.ct.FreeLayoutCT;
import com.brinetec.key733dce53.controls.ct.GalleryCT;
import com.brinetec.key733dce53.controls.ct.HBarCT;
import com.brinetec.key733dce53.controls.ct.HScrollCT;
import com.brinetec.key733dce53.controls.ct.HTMLCT;
import com.brinetec.key733dce53.controls.ct.HeaderCT;
import com.brinetec.key733dce53.controls.ct.PictureCT;
import com.brinetec.key733dce53.controls.ct.PushNewsCT;
import com.brinetec.key733dce53.controls.ct.TableCT;
import com.brinetec.key733dce53.controls.ct.TableCellCT;
import com.brinetec.key733dce53.controls.ct.TableRowCT;
import com.brinetec.key733dce53.controls.ct.TextCT;
import com.brinetec.key733dce53.controls.ct.TextInputCT;
import com.brinetec.key733dce53.controls.ct.VBarCT;
import com.brinetec.key733dce53.controls.ct.VScrollCT;
import com.brinetec.key733dce53.controls.ct.VideoCT;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Configuration {
	
	/**
	 * Each value except STATE_UNKNOWN has a like-named State subclass below, but nothing in this
	 * file checks that a State's type matches its class.
	 */
	public enum StateType {
		STATE_UNKNOWN, 
		STATE_SELECT_ITEM,
		STATE_DISPLAY_TEXT,
		STATE_INPUT_TEXT,
		STATE_CONTACT,
		STATE_MAKE_CALL,
		STATE_SEND_SMS,
		STATE_RSS_STREAM,
		STATE_MEDIA_STREAM,
		STATE_OPEN_URL,
		STATE_OPEN_EMAIL,
		STATE_SHOW_HTML,
		STATE_TABLE_ENTRIES,
		STATE_FREE_LAYOUT,
		STATE_DYNAMIC_LIST,
		STATE_PUSH_NEWS,
		STATE_PHONEBOOK
	}
	
	public static class State {
		/**
		 * Compared with equals in getStateFromId, so every state in the list needs a non-null id
		 * or that lookup throws NullPointerException once it reaches that state.
		 */
		public String id;
		public StateType type;
		/**
		 * Defaults to an empty string rather than null, as do the image and click fields of the
		 * screen subclasses, so a missing value reads as empty.
		 */
		public String bgImg = "";
		public String oncancel;
		public String datasource = null;
		public boolean showads = false;
		public DataSourceMng.DataSourceList dsl = null;
	}
	
	public static class SelectItemState extends State {
		public String headerimg = "";
		public String leftimg = "";
		public String rightimg = "";
		public String leftclick = "";
		public String rightclick = "";
		
		public static class Item {
			public String text;
			public String title;
			public String icon;
			public String onselect;
		}
		public String title;
		public ArrayList<Item> items;
	}
	
	public static class DisplayTextState extends State {
		public static class Page {
			public String path;
			public String text;
			public String type;
			public String textformat;
		}
		
		public String title;
		public String icon;
		public ArrayList<Page> pages;
		public String onselect;
	}
	
	public static class InputTextState extends State {
		public String icon;
		public String title;
		public String text;
		public String input;
		public String onselect;
		public String storage;
	}
	
	public static class ContactState extends State {
		public String text;
		public String icon;
		public String visibility;
		public String headerimg = "";
		public String leftimg = "";
		public String rightimg = "";
		public String leftclick = "";
		public String rightclick = "";
	}
	
	public static class MakeCallState extends State {
		public String phoneNumber;
	}
	
	public static class SendSMSState extends State {
		public String phoneNumber;
		public String text;
	}
	
	public static class RSSStreamState extends State {
		public String url;
		public String headerimg = "";
		public String leftimg = "";
		public String rightimg = "";
		public String leftclick = "";
		public String rightclick = "";
	}
	
	public static class PhonebookState extends State {
		public String title;
		public String headerimg = "";
		public String leftimg = "";
		public String rightimg = "";
		public String leftclick = "";
		public String rightclick = "";
		
		public static class PhonebookContact implements Serializable {
			public String firstname;
			public String lastname;
			public String company;
			public String position;
			public String email;
			public String mobile_phone;
			public String other_phone;
			public String picture;
			public String notes;
			/**
			 * Fixing the value keeps serialized contacts readable after compatible changes to the
			 * class, since Java would otherwise derive one from the class shape.
			 */
			private static final long serialVersionUID = -5123348525603828284L;
		} 
		
		public ArrayList<PhonebookContact> contacts;
		
		/**
		 * Sorts contacts in place by lastname, then firstname, with String.compareTo, which is
		 * case-sensitive: uppercase letters order before lowercase, so "Zed" comes before "adams".
		 * Collections.sort is stable, so contacts with equal full names keep their list order.
		 * contacts must be non-null, and a null lastname, or a null firstname when lastnames tie,
		 * throws NullPointerException.
		 */
		public void sortContacts() {
			Collections.sort(this.contacts, new Comparator<PhonebookContact>(){
				@Override
				public int compare(PhonebookContact contact1, PhonebookContact contact2) {
					// Example: "Smith, Bob" against "Smith, Anna" gives 0 on lastname, so the
					// firstname comparison decides and Anna sorts first.
					int ret = contact1.lastname.compareTo(contact2.lastname);
					if(ret == 0) {
						ret = contact1.firstname.compareTo(contact2.firstname);
					}
					return ret;
				}
			});
		}
	}
	
	public static class MediaStreamState extends State {
		public String url;
	}
	
	public static class OpenUrlState extends State {
		public String url;
	}
	
	public static class OpenEmailState extends State {
		public String to;
		public String subject;
		public String body;
	}
	
	public static class ShowHTMLState extends State {
		public String html;
		public String url;
		public String title;
		public String onselect;
		public String headerimg = "";
		public String leftimg = "";
		public String rightimg = "";
		public String leftclick = "";
		public String rightclick = "";
	}
	
	public static class TableEntriesState extends State {
		public static class TableEntriesCell {
			public String text;
		}
		
		public static class TableEntriesRow {
			public ArrayList<TableEntriesCell> cells;
		}
		
		public String icon;
		public String title;
		public String text;
		public String onselect; // make the entries clickable
		
		public ArrayList<TableEntriesRow> rows;
	}
	
	// Special "screen" id to identify a pushnews screen
	public static final String PUSH_NEWS_SCREEN_ID = "__pushnews__";

	//--------------------------------------------------------------------------
	
	public static class FreeLayoutState extends State {
		/**
		 * Base node of a free-layout tree. Its makeCT returns null, so a plain Control or
		 * Container yields no ControlCT; every other control class below overrides makeCT to wrap
		 * itself in the matching ControlCT type.
		 */
		public static class Control {
			public enum SizeUnit {
				SIZE_UNIT_PERCENT,
				SIZE_UNIT_DP
			}
			public String id = ""; 
			public String onselect = "";
			public SizeUnit sizeUnit = SizeUnit.SIZE_UNIT_PERCENT;
			/**
			 * width and height are read by ControlHelper.getControlMeasureSpec in the unit given
			 * by sizeUnit, and 0 keeps the parent's measure spec. Example: width 50 in percent on
			 * a 1080 px wide screen gives 540 px, then capped by the parent spec; width 50 in dp
			 * becomes the pixel count for 50 dp.
			 */
			public int width = 0;
			public int height = 0;
			public String bgImg = "";
			public String bgColor = "#FFFFFF";
			public int bgColorTransparency = 0;
			public String borderColor = "#FFFFFF";
			/**
			 * A size of 0 is the case for which ControlHelper.getBorderColorPaint returns null,
			 * and drawBackground draws no border for a null paint.
			 */
			public int borderSize = 0;
			
			// stuff that doesn't belong to the model
			public State state;
			public Container parent;
			public int position;
			public boolean accurateSize;
			
			public ControlCT makeCT(Context context) {
				return null;
			}
		}
		
		/**
		 * Control that holds other controls in children; the list order matters, since
		 * hasVisibleFooter looks for the footer at index 1 only.
		 */
		public static class Container extends Control {
			public String formName = "";
			/**
			 * Starts as an empty list, so size() and iteration work on a container with no
			 * children.
			 */
			public ArrayList<Control> children = new ArrayList<Control>();
			
			// stuff that doesn't belong to the model
			public int childrenPosition;
		}
		
		public static class PictureControl extends Control {
			public enum StretchMode {
				FIT_INSIDE, // => don't cut down the image, and don't upscale it
				FILL, // => upscale and/or deform the image to match the control's space
				MATCH_INSIDE // => nearest neighboring resizing
			};
			
			public enum BorderEffect {
				NONE,
				FADING
			}
			
			public String path = "";
			public BorderEffect borderEffect = BorderEffect.NONE;
			public StretchMode stretchMode = StretchMode.FIT_INSIDE;
			
			@Override
			public ControlCT makeCT(Context context) {
				return new PictureCT(context, this);
			}
		}
		
		public static class ButtonControl extends Control {
			public String text = "";
			
			@Override
			public ControlCT makeCT(Context context) {
				return new ButtonCT(context, this);
			}
		}
		
		public static class TextInputControl extends Control {
			public String text = "";
			public int size = 12;
			public String font = "";
			public String color = "#000000";
			public boolean bold = false;
			public boolean italic = false;
			public boolean multiline = false;
			public boolean textHidden = false;
			
			@Override
			public ControlCT makeCT(Context context) {
				return new TextInputCT(context, this);
			}
		}
		
		public static class TextControl extends Control {
			public static enum Alignment {
				LEFT,
				CENTER,
				RIGHT
			};
			public String text = "";
			public int size = 12;
			public String color = "#000000";
			public String font = "";
			public Alignment alignment = Alignment.LEFT;
			public boolean bold = false;
			public boolean italic = false;
			public boolean underline = false;
			
			@Override
			public ControlCT makeCT(Context context) {
				return new TextCT(context, this);
			}
		}

		/**
		 * Gallery, scroll, bar and layout controls extend Container, so they can hold child
		 * controls besides building their own view.
		 */
		public static class GalleryControl extends Container {
			@Override
			public ControlCT makeCT(Context context) {
				return new GalleryCT(context, this);
			}
		}

		public static class HScrollControl extends Container {
			@Override
			public ControlCT makeCT(Context context) {
				return new HScrollCT(context, this);
			}
		}
		
		public static class VScrollControl extends Container {
			@Override
			public ControlCT makeCT(Context context) {
				return new VScrollCT(context, this);
			}
		}
		
		public static class HBarControl extends Container {
			public static enum Position {
				POSITION_LEFT,
				POSITION_CENTER,
				POSITION_RIGHT
			};
			@Override
			public ControlCT makeCT(Context context) {
				return new HBarCT(context, this);
			}
		}

		public static class VBarControl extends Container {
			public static enum Position {
				POSITION_TOP,
				POSITION_MIDDLE,
				POSITION_BOTTOM
			};
			@Override
			public ControlCT makeCT(Context context) {
				return new VBarCT(context, this);
			}
		}

		public static class FreeLayoutControl extends Container {
			public String backgroundImage = "";
			public int backgroundTransparency = 100;
			
			@Override
			public ControlCT makeCT(Context context) {
				return new FreeLayoutCT(context, this);
			}			
		}
		
		public static class HeaderControl extends Control {
			public String title = "";
			public String headerimg = "";
			public String leftimg = "";
			public String rightimg = "";
			public String leftclick = "";
			public String rightclick = "";
			public boolean visible = true;
			
			@Override
			public ControlCT makeCT(Context context) {
				return new HeaderCT(context, this);
			}
		}
		
		public static class FooterControl extends Control {
			/**
			 * Read by hasVisibleFooter, so a footer in slot 1 with visible set to false counts as
			 * no visible footer.
			 */
			public boolean visible = true;
			
			@Override
			public ControlCT makeCT(Context context) {
				return new FooterCT(context, this);
			}
		}

		//------------------------------------------------------------------------------------------
		
		public static class TableControl extends Container {
			@Override
			public ControlCT makeCT(Context context) {
				return new TableCT(context, this);
			}
			
			/**
			 * The nesting of these classes only scopes their names; the table, row and cell
			 * relation is carried by each Container's children list, not enforced by the types.
			 */
			public static class TableRowControl extends Container {
				public static class TableCellControl extends Container {
					@Override
					public ControlCT makeCT(Context context) {
						return new TableCellCT(context, this);
					}
				}
				
				@Override
				public ControlCT makeCT(Context context) {
					return new TableRowCT(context, this);
				}
			}
		}
		
		/**
		 * Extends FreeLayoutControl, so as a screen's mainControl it passes the instanceof test in
		 * hasVisibleFooter and keeps the backgroundImage and backgroundTransparency fields.
		 */
		public static class DynamicListControl extends FreeLayoutControl {
			public boolean showSearchBox = true;
			public boolean showSortButton = false;
			public ArrayList<String> sortValues = new ArrayList<String>();
			public ArrayList<String> sortCriteria = new ArrayList<String>();
			
			@Override
			public ControlCT makeCT(Context context) {
				return new DynamicListCT(context, this);
			}	
		}
		
		public static class DynamicListItemControl extends Container {
			@Override
			public ControlCT makeCT(Context context) {
				return new DynamicListItemCT(context, this);
			}	
		}
		
		public static class PushNewsControl extends Container {
			@Override
			public ControlCT makeCT(Context context) {
				return new PushNewsCT(context, this);
			}
		}
		
		public static class DropDownListControl extends Control {
			public int size = 12;
			public String color = "#000000";
			public boolean bold = false;
			public boolean italic = false;
			public ArrayList<String> values = new ArrayList<String>();			
			
			@Override
			public ControlCT makeCT(Context context) {
				return new DropDownListCT(context, this);
			}
		}

		public static class HTMLControl extends Control {
			public String text = "";
			public String url = "";
			
			@Override
			public ControlCT makeCT(Context context) {
				return new HTMLCT(context, this);
			}
		}
		public static class VideoControl extends Control {
			public enum VideoSourceMode {
				VIDEO_SOURCE_URL,
				VIDEO_SOURCE_FILE
			}
			public String url = "";
			public VideoSourceMode sourceMode = VideoSourceMode.VIDEO_SOURCE_URL;
			public String youtubeID = "";
			
			@Override
			public ControlCT makeCT(Context context) {
				return new VideoCT(context, this);
			}
		}
		
		public static class AudioControl extends Control {
			public enum AudioSourceMode {
				AUDIO_SOURCE_URL,
				AUDIO_SOURCE_FILE
			}
			public String url = "";
			public AudioSourceMode sourceMode = AudioSourceMode.AUDIO_SOURCE_URL;
			public boolean showProgress = true;
			public boolean showTime = true;
			
			@Override
			public ControlCT makeCT(Context context) {
				return new AudioCT(context, this);
			}
		}
		
		/**
		 * Extends ButtonControl, so it inherits text and the base control fields while building a
		 * DateTimeCT instead of a ButtonCT.
		 */
		public static class DateTimeControl extends ButtonControl {
			public static enum DateTimeMode
			{
				DATE_TIME_MODE_DATE,
				DATE_TIME_MODE_TIME
			}
			/**
			 * No default: stays null until set, unlike the other enum fields of the controls.
			 */
			public DateTimeMode mode;
			
			@Override
			public ControlCT makeCT(Context context) {
				return new DateTimeCT(context, this);
			}
		}
		
		//------------------------------------------------------------------------------------------

		public Control mainControl = null;
		
		/**
		 * The footer is only recognised in a fixed slot: the second child (index 1, after the
		 * header) of a main control that is a FreeLayoutControl, including subclasses such as
		 * DynamicListControl. With fewer than two children, or some other type in that slot, this
		 * returns false without looking further.
		 */
		public boolean hasVisibleFooter() {
			if(mainControl instanceof FreeLayoutControl) {
				// FreeLayoutControl extends Container, so this cast cannot fail after the
				// instanceof check; a null mainControl fails instanceof and falls through to
				// false.
				Container container = (Container)mainControl;
				if(container.children.size() >= 2 && container.children.get(1) instanceof FooterControl) {
					FooterControl footerControl = (FooterControl)container.children.get(1);
					return footerControl.visible;
				}
			}
			return false;
		}
	}
	
	/**
	 * Adds nothing to FreeLayoutState: both this and PushNewsState reuse its mainControl tree and
	 * hasVisibleFooter, differing only in class.
	 */
	public static class DynamicListState extends FreeLayoutState {	}
	
	public static class PushNewsState extends FreeLayoutState {	}
	
	//------------------------------------------------------------------------------

	public static class Server {
		public String url;
	}

	public static class Welcome {
		public String bgcolor;
		public String picture;
		public String text;
		public String textcolor;
	}

	public static class Init {
		public String state;
	}

	public static class Resource {
		public String path;
		public long updatedDate;
	}
	
	public static class Dock {
		public static class DockItem {
			public String caption;
			public String icon;
			public String onselect;
		}
		/**
		 * Starts empty, so a dock with no items is an empty list rather than null.
		 */
		public ArrayList<DockItem> items = new ArrayList<DockItem>();
	}
	
	public static class Paypal {
		public String merchantName = "";
		public String liveAPPid = "";
		public String livePaymentAccount = "";
		public String testPaymentAccount = "";
	}
	
	public static class Customization {
		/**
		 * The item classes are inner, not static, so each instance is tied to an enclosing
		 * Customization and is created through it, as the field initializers below do.
		 */
		public class CustItemGradient {
			public String startColor = "#A0A0A0";
			public String endColor = "#333333";
			public String textColor = "#000000";
			public int startColorTransparency = 100;
			public int endColorTransparency   = 100;
		}
		
		/**
		 * Adds top bar border, text shadow and height settings to the inherited gradient colours
		 * and transparencies.
		 */
		public class CustItemTopBar extends CustItemGradient {
			public boolean showBottomBorder = true;
			public String bottomBorderColor = "#000000";
			public boolean showTextShadow = true;
			public String textShadowColor = "#000000";
			
			public int height = 0;
		} 
		
		public class CustItemBottomBar extends CustItemGradient {
			public boolean showDockItemsSeparator = false;
			public String dockItemsSeparatorColor = "#000000";
			public boolean showTopBorder = true;
			public String topBorderColor = "#000000";
			public boolean showWhiteEffect = true;
			
			public int height = 0;
			
			public String dockItemStartColor      = "#FFFFFF";
			public String dockItemEndColor        = "#FFFFFF";
			public int dockItemStartColorTransparency = 50;
			public int dockItemEndColorTransparency   = 50;
		}
		
		public class CustItemListSeparator {
			public String startColor = "#777777";
			public int startColorTransparency = 80;
			public String midColor = "#777777";
			public int midColorTransparency = 30;
			public String endColor = "#777777";
			public int endColorTransparency = 0;
			public int height = 1;
		}
		
		public class CustItemMainArea extends CustItemGradient {
			public String picture = "";
			public int pictureTransparency = 100;
		}
		
		public class CustItemWelcome {
			public int screen1Duration = 2; // in seconds
			public int screen2Duration = 2; // in seconds
			public String sound = "";
		}
		
		public class CustItemOther {
			public String pushNotifSound = "";
		}

		public CustItemWelcome welcome = new CustItemWelcome();
		public CustItemTopBar topBar = new CustItemTopBar();
		public CustItemBottomBar bottomBar = new CustItemBottomBar();
		/**
		 * selectItem and buttons share the plain gradient type but are separate instances, so
		 * changing one leaves the other as it is.
		 */
		public CustItemGradient selectItem = new CustItemGradient();
		public CustItemListSeparator listSeparator = new CustItemListSeparator();
		public CustItemGradient buttons = new CustItemGradient();
		public CustItemMainArea mainArea = new CustItemMainArea();
		public CustItemOther other = new CustItemOther();
	}
		
	//----------------------------------------------------------------------------
	
	public int formatVersion = 1;
	public long modificationDate;
	
	public Welcome welcome;
	/**
	 * serverList, states and resources have no initializer and stay null until assigned, unlike
	 * paypal, which starts as a Paypal with empty strings.
	 */
	public ArrayList<Server> serverList;
	public Init init;
	public ArrayList<State> states;
	public ArrayList<Resource> resources;
	public Dock dock;
	public Paypal paypal = new Paypal();
	public Customization customization;	
	
	/**
	 * Appends without checking for an existing id; with duplicates, getStateFromId returns the one
	 * added first.
	 */
	public void addState(State state) {
		states.add(state);
	}
	
	/**
	 * Linear scan in list order returning the first state whose id equals the argument, or null if
	 * none matches. A null argument never matches, since equals(null) is false, so it also gives
	 * null.
	 */
	public State getStateFromId(String id)
	{
		for(int i = 0; i < states.size(); ++i)
			if(states.get(i).id.equals(id))
				return states.get(i);
		return null;
	}
	
	/**
	 * Only actions whose type is "state" resolve to a screen. Invalid actions and any other type
	 * return null. The target id is the action's first param, looked up with getStateFromId.
	 */
	public State getOnSelectState(String action)
	{
		// Validity is checked before type(), and the && stops there, so an invalid action never
		// reaches the type comparison.
		Action onSelectAction = new Action(action);
		
		// The type match is exact and case-sensitive. Example: an action of type "state" whose
		// first param is "home" returns getStateFromId("home"), or null if no state has that id.
		if(onSelectAction.isValidAction() && onSelectAction.type().equals("state"))
		{
			return getStateFromId(onSelectAction.param(0));
		}
		
		return null; // no on select state
	}
	
	/**
	 * Static, so one counter serves every Configuration in the process; nothing resets it.
	 */
	static int fakeStateId = 0;
	
	public static String createFakeStateId()
	{
		// Post-increment uses the current value, then advances it: the first call returns
		// "fakestate0", the next "fakestate1".
		return "fakestate" + fakeStateId++;
	}	
}
