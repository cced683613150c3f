/*
 * Builds a Configuration from an XML app configuration stream, acting as its own SAX handler:
 * readConfig starts the parser, which then calls startElement, characters and endElement.
 * startElement creates model objects and reads attributes, characters gathers text into a shared
 * buffer, and endElement copies that text into the field picked by the tag name and by
 * currentState, which tracks the enclosing dock, menu or state. In free layout, dynamic list and
 * push news states, a stack of ArrayItem levels mirrors nested control arrays so each control
 * built from a type element is linked to its parent container. Any exception makes readConfig
 * return null.
 */
package com.brinetec.key733dce53.parsers;

import android.util.Log;

import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.Configuration.ContactState;
import com.brinetec.key733dce53.model.Configuration.Customization;
import com.brinetec.key733dce53.model.Configuration.DisplayTextState;
import com.brinetec.key733dce53.model.Configuration.DisplayTextState.Page;
import com.brinetec.key733dce53.model.Configuration.FreeLayoutState;
import com.brinetec.key733dce53.model.Configuration.FreeLayoutState.Control;
import com.brinetec.key733dce53.model.Configuration.Init;
import com.brinetec.key733dce53.model.Configuration.InputTextState;
import com.brinetec.key733dce53.model.Configuration.MakeCallState;
import com.brinetec.key733dce53.model.Configuration.MediaStreamState;
import com.brinetec.key733dce53.model.Configuration.OpenEmailState;
import com.brinetec.key733dce53.model.Configuration.OpenUrlState;
import com.brinetec.key733dce53.model.Configuration.PhonebookState;
import com.brinetec.key733dce53.model.Configuration.RSSStreamState;
import com.brinetec.key733dce53.model.Configuration.Resource;
import com.brinetec.key733dce53.model.Configuration.SelectItemState;
import com.brinetec.key733dce53.model.Configuration.SelectItemState.Item;
import com.brinetec.key733dce53.model.Configuration.SendSMSState;
import com.brinetec.key733dce53.model.Configuration.Server;
import com.brinetec.key733dce53.model.Configuration.ShowHTMLState;
import com.brinetec.key733dce53.model.Configuration.StateType;
import com.brinetec.key733dce53.model.Configuration.TableEntriesState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance keeps all parse progress in fields (currentState, state, arrayStack, buffer and the
 * partly built item, row, contact and page), so it handles one stream at a time. The order of SAX
 * events is the real control flow: each callback reads what earlier callbacks left in these fields
 * and changes them for the callbacks that follow.
 */
public class ConfigParser extends DefaultHandler {

	// The ParserState is used for knowing in which kind of state is parsed
	// element.
	protected enum ParserState {
		/**
		 * States nest through the callbacks: IN_DOCK_ITEM sits below IN_DOCK,
		 * IN_SELECT_ITEM_MENU_ITEM below IN_SELECT_ITEM_MENU below IN_SELECT_ITEM, and every state
		 * kind set by a state element returns to IN_CONFIGURATION when that element closes.
		 */
		IN_CONFIGURATION, IN_DOCK, IN_DOCK_ITEM, IN_PAYPAL, IN_SELECT_ITEM, IN_SELECT_ITEM_MENU, IN_SELECT_ITEM_MENU_ITEM, IN_DISPLAY_TEXT, IN_INPUT_TEXT, IN_CONTACT, IN_MAKE_CALL, IN_SEND_SMS, IN_OPEN_URL, IN_OPEN_EMAIL, IN_RSS_STREAM, IN_MEDIA_STREAM, IN_SHOW_HTML, IN_TABLE_ENTRIES, IN_FREE_LAYOUT, IN_FREE_LAYOUT_HBAR, IN_DYNAMIC_LIST, IN_PUSH_NEWS, IN_PHONEBOOK, UNDEFINED_STATE
	};

	/**
	 * One nesting level of a control array, opened by c, values, sortvalues, sortcriteria or an
	 * unknown element marked vartype="array". type names the level so items under sortvalues and
	 * sortcriteria can be told apart and so an unknown level can be matched by name when it
	 * closes. items holds one entry per open item element: first a plain Object placeholder, then,
	 * once the item's type element is read, the Control built for it.
	 */
	private class ArrayItem {
		String type = "";
		Stack<Object> items = new Stack<Object>();

		public ArrayItem() {
		}

		public ArrayItem(String type) {
			this.type = type;
		}

		/**
		 * Returns the control of the innermost open item on this level, or the shared fakeControl
		 * while that item still holds its placeholder, so property tags that arrive before the
		 * item's type element write to a throwaway object. The items stack must hold at least one
		 * entry, because Stack.peek throws EmptyStackException when it is empty.
		 */
		public Control peekTopControl() {
			return items.peek() instanceof Control ? (Control) items.peek() : fakeControl;
		}
	};

	// Define constants for XML tags names
	private final String CONFIG = "myeappconfig";
	/**
	 * Tag names are compared with equalsIgnoreCase against the element's local name, so <Dock> and
	 * <dock> reach the same branch in startElement and endElement.
	 */
	private final String FORMATVERSION = "formatversion";
	private final String MODIFDATE = "modificationdate";
	private final String SERVERLIST = "serverlist";
	private final String SERVER = "server";
	private final String RESOURCES = "resources";
	private final String RESOURCE = "resource";
	private final String WELCOME = "welcome";
	private final String INIT = "init";
	private final String CUSTOMIZATION = "customization";
	private final String CUSTITEM = "custitem";
	private final String DOCK = "dock";
	private final String DOCKITEM = "dockitem";
	private final String CAPTION = "caption";
	private final String STATES = "states";
	private final String STATE = "state";
	private final String TITLE = "title";
	private final String ICON = "icon";
	private final String MENU = "menu";
	private final String ITEM = "item";
	private final String TEXT = "text";
	private final String PAGE = "page";
	private final String INPUT = "input";
	private final String URL = "url";
	private final String PHONENUMBER = "phonenumber";
	private final String HTML = "html";
	private final String ROW = "row";
	private final String COL = "col";
	private final String TABS = "tabs";
	private final String TAB = "tab";
	private final String AREAS = "areas";
	private final String AREA = "area";
	private final String HEADER = "header";
	private final String FOOTER = "footer";
	private final String CONTACT_FIRSTNAME = "contact_firstname";
	private final String CONTACT_LASTNAME = "contact_lastname";
	private final String CONTACT_COMPANY = "contact_company";
	private final String CONTACT_POSITION = "contact_position";
	private final String CONTACT_MAIN_PHONE = "contact_main_phone";
	private final String CONTACT_SECONDARY_PHONE = "contact_secondary_phone";
	private final String CONTACT_EMAIL = "contact_email";
	private final String CONTACT_NOTES = "contact_notes";
	private final String PICTURE = "picture";
	private final String TO = "to";
	private final String SUBJECT = "subject";
	private final String BODY = "body";

	// Define constants for XML tags names (state names)
	private final String SELECTITEM = "select";
	/**
	 * These values are compared with the case-sensitive equals against a state's type attribute,
	 * both in startElement and in getStateTypeFromString, so type="Select" matches none of them
	 * and the state is not stored.
	 */
	private final String DISPLAYTEXT = "displaytext";
	private final String INPUTTEXT = "inputtext";
	private final String CONTACT = "contact";
	private final String MAKECALL = "makecall";
	private final String SENDSMS = "sendsms";
	private final String RSSSTREAM = "rssstream";
	private final String MEDIASTREAM = "mediastream";
	private final String OPENURL = "openurl";
	private final String OPENEMAIL = "openemail";
	private final String SHOWHTML = "showhtml";
	private final String TABLEENTRIES = "tableentries";
	private final String FREELAYOUT = "freelayout";
	private final String DYNAMICLIST = "dynamiclist";
	private final String PUSHNEWS = "pushnews";
	private final String PHONEBOOK = "phonebook";
	
	// Current state in which the parser is
	private ParserState currentState = ParserState.UNDEFINED_STATE;

	// currentState data for temp storage
	private Configuration.State state;
	/**
	 * Created fresh each time a state element opens, so levels left open by one state do not carry
	 * into the next. While it is empty, getCurrentControl falls back to the state's mainControl.
	 */
	private Stack<ArrayItem> arrayStack;
	/**
	 * Each startElement replaces it and most endElement branches set it to null, so text is kept
	 * only for the innermost element. Text that follows a child's closing tag inside its parent is
	 * dropped, because characters ignores a null buffer.
	 */
	private StringBuffer buffer; // Will keep in memory the value of the current
									// tag when parsing
	private Configuration.SelectItemState.Item item; // item for select
														// item menu
	private TableEntriesState.TableEntriesRow tableEntriesRow;
	/**
	 * It is not attached to any state or container, so whatever is written to it does not reach
	 * the returned Configuration; one instance serves the whole parse, so values from earlier
	 * placeholder items may still sit on it.
	 */
	private FreeLayoutState.Control fakeControl; // returned while the current
													// array item holds no control
	private PhonebookState.PhonebookContact contact;
	/**
	 * Created with its attributes when a page tag opens and completed with the buffered text when
	 * it closes, then appended to the display text state's pages.
	 */
	private DisplayTextState.Page page;

	// The data it will parse
	private Configuration config;

	/**
	 * Only the shared fakeControl is made here; config, state and arrayStack stay unset until the
	 * matching elements are parsed.
	 */
	public ConfigParser() {
		fakeControl = new FreeLayoutState.Control();
	}

	/**
	 * Parses input stream filled with MME resource config file.
	 * 
	 * @param stream
	 *            Input stream filled with resource config.
	 * 
	 * @return Configuration class filled with data from parsed config file.
	 */
	public Configuration readConfig(InputStream stream) {
		// Any parse error is printed and gives null.
		try {
			// A new parser is made on every call with this object as the handler, so parse returns
			// only after every callback for the stream has run.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			// The value returned below is whatever config holds after parsing; startElement
			// creates it only when it meets the myeappconfig element.
			sp.parse(stream, this);
		} catch (ParserConfigurationException e) {
			System.out.println(e);
			e.printStackTrace();
			config = null;
		} catch (SAXException e) {
			System.out.println(e);
			e.printStackTrace();
			config = null;
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
			config = null;
		} catch (Exception e) {
			// This last clause also catches runtime failures thrown inside the callbacks, such as
			// NumberFormatException from Integer.parseInt on a missing or non-numeric value,
			// ClassCastException when state is cast to the wrong kind, or NullPointerException, so
			// one bad value discards the whole configuration.
			System.out.println(e);
			e.printStackTrace();
			config = null;
		}
		// Each catch clause resets config to null, so callers get null after any failure and the
		// built object otherwise.
		return config;
	}

	/**
	 * Marks the three state kinds whose content is a tree of controls. Every push, pop or peek on
	 * arrayStack and every getCurrentControl call in the handlers sits behind this test, so tags
	 * such as c, item, type or text change controls only inside these states.
	 */
	public boolean isControlBasedState(ParserState state) {
		return state == ParserState.IN_FREE_LAYOUT || state == ParserState.IN_DYNAMIC_LIST || state == ParserState.IN_PUSH_NEWS;
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		// Passes straight to DefaultHandler, which does nothing with processing instructions.
		super.processingInstruction(target, data);
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	/**
	 * Finds the control that property tags apply to: the control of the innermost open item on the
	 * top array level, or the state's mainControl when no level is open. Example: after
	 * <c><item><type>text</type>, a <textsize>12</textsize> finds the TextControl on top of the
	 * only level and sets its size to 12; before that type element the top entry is still a
	 * placeholder, so the value goes to fakeControl.
	 */
	public Configuration.FreeLayoutState.Control getCurrentControl() {
		return arrayStack.size() > 0 ? arrayStack.peek().peekTopControl() : ((Configuration.FreeLayoutState) state).mainControl;
	}

	/**
	 * Handles each opening tag: it resets the text buffer, creates the model object that the tag
	 * opens, reads any attributes it carries and moves currentState or arrayStack when the tag
	 * begins a new context. Names are tested in a fixed if-else order, so the first matching
	 * branch wins and later ones are skipped.
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Initialize buffer, where we will store the element content
		buffer = new StringBuffer();

		// Every later branch that writes to config relies on this root element having appeared
		// first, since config is created only here.
		if (localName.equalsIgnoreCase(CONFIG)) {
			config = new Configuration();
			currentState = ParserState.IN_CONFIGURATION;
		} else if (localName.equalsIgnoreCase(MODIFDATE)) {
			// Timestamp given in sec
			config.modificationDate = Integer.parseInt(attributes.getValue("value"));
		} else if (localName.equalsIgnoreCase(WELCOME)) {
			// Cut in pieces parameters for welcome screen
			config.welcome = new Configuration.Welcome();
			// Attributes are copied as given; an absent one leaves its field null, because
			// Attributes.getValue returns null for a missing name.
			config.welcome.picture = attributes.getValue("background");
			config.welcome.text = attributes.getValue("text");
			config.welcome.bgcolor = attributes.getValue("bgcolor");
			config.welcome.textcolor = attributes.getValue("textcolor");
		} else if (localName.equalsIgnoreCase(SERVERLIST)) {
			// The list is created here and filled by each closing server tag, so server elements
			// are expected inside serverlist.
			config.serverList = new ArrayList<Server>();
		} else if (localName.equalsIgnoreCase(CUSTOMIZATION)) {
			// custitem elements write into the nested parts of this Customization, so they are
			// expected after this tag.
			config.customization = new Customization();
		} else if (localName.equalsIgnoreCase(CUSTITEM)) {

			/*
			 * There is no children for this element, so we parse attributes here.
			 */
			String item = attributes.getValue("name");
			// The name attribute picks which part of the customization the remaining attributes
			// describe. A missing name throws NullPointerException on this call, and a name
			// matching none of the branches is ignored.
			if (item.equals("welcome")) {
				// Numeric attributes are parsed only when present, so an absent one keeps the
				// field's earlier value; a present but non-numeric one throws and ends the read.
				if (attributes.getValue("screen1duration") != null)
					config.customization.welcome.screen1Duration = Integer.parseInt(attributes.getValue("screen1duration"));

				if (attributes.getValue("screen2duration") != null)
					config.customization.welcome.screen2Duration = Integer.parseInt(attributes.getValue("screen2duration"));

				if (attributes.getValue("sound") != null)
					config.customization.welcome.sound = attributes.getValue("sound");

			} else if (item.equals("topbar")) {
				// Color strings here are assigned without a presence check, so an absent
				// startcolor, endcolor or textcolor sets its field to null, unlike the optional
				// transparency and shadow values.
				config.customization.topBar.startColor = attributes.getValue("startcolor");
				if (attributes.getValue("startcolortransparency") != null)
					config.customization.topBar.startColorTransparency = Integer.parseInt(attributes.getValue("startcolortransparency"));
				config.customization.topBar.endColor = attributes.getValue("endcolor");
				if (attributes.getValue("endcolortransparency") != null)
					config.customization.topBar.endColorTransparency = Integer.parseInt(attributes.getValue("endcolortransparency"));

				config.customization.topBar.textColor = attributes.getValue("textcolor");
				if (attributes.getValue("shadowcolor") != null)
					config.customization.topBar.textShadowColor = attributes.getValue("shadowcolor");

				// Visibility flags default to shown: a missing attribute or "1" gives true and any
				// other value gives false, so shadowvisibility="0" hides the shadow and
				// shadowvisibility="yes" hides it too.
				if (attributes.getValue("shadowvisibility") != null && !attributes.getValue("shadowvisibility").equals("1")) {
					config.customization.topBar.showTextShadow = false;
				} else {
					config.customization.topBar.showTextShadow = true;
				}

				if (attributes.getValue("height") != null)
					config.customization.topBar.height = Integer.parseInt(attributes.getValue("height"));

				if (attributes.getValue("bordercolor") != null)
					config.customization.topBar.bottomBorderColor = attributes.getValue("bordercolor");

				if (attributes.getValue("bordervisibility") != null && !attributes.getValue("bordervisibility").equals("1")) {
					config.customization.topBar.showBottomBorder = false;
				} else {
					config.customization.topBar.showBottomBorder = true;
				}
			} else if (item.equals("bottombar")) {
				// Same gradient pattern as the top bar, followed by separator, halo, border and
				// dock item settings; the dock item colors and transparencies change only when
				// their attributes are present.
				config.customization.bottomBar.startColor = attributes.getValue("startcolor");
				if (attributes.getValue("startcolortransparency") != null)
					config.customization.bottomBar.startColorTransparency = Integer.parseInt(attributes.getValue("startcolortransparency"));
				config.customization.bottomBar.endColor = attributes.getValue("endcolor");
				if (attributes.getValue("endcolortransparency") != null)
					config.customization.bottomBar.endColorTransparency = Integer.parseInt(attributes.getValue("endcolortransparency"));

				config.customization.bottomBar.textColor = attributes.getValue("textcolor");

				if (attributes.getValue("height") != null)
					config.customization.bottomBar.height = Integer.parseInt(attributes.getValue("height"));

				if (attributes.getValue("separatorcolor") != null)
					config.customization.bottomBar.dockItemsSeparatorColor = attributes.getValue("separatorcolor");

				if (attributes.getValue("separatorvisibility") != null && !attributes.getValue("separatorvisibility").equals("1")) {
					config.customization.bottomBar.showDockItemsSeparator = false;
				} else {
					config.customization.bottomBar.showDockItemsSeparator = true;
				}

				// halovisibility drives showWhiteEffect with the same rule: missing or "1" gives
				// true, anything else false.
				if (attributes.getValue("halovisibility") != null && !attributes.getValue("halovisibility").equals("1")) {
					config.customization.bottomBar.showWhiteEffect = false;
				} else {
					config.customization.bottomBar.showWhiteEffect = true;
				}

				if (attributes.getValue("bordercolor") != null)
					config.customization.bottomBar.topBorderColor = attributes.getValue("bordercolor");

				if (attributes.getValue("bordervisibility") != null && !attributes.getValue("bordervisibility").equals("1")) {
					config.customization.bottomBar.showTopBorder = false;
				} else {
					config.customization.bottomBar.showTopBorder = true;
				}

				if (attributes.getValue("dockitemstartcolor") != null)
					config.customization.bottomBar.dockItemStartColor = attributes.getValue("dockitemstartcolor");

				if (attributes.getValue("dockitemstartcolortransparency") != null)
					config.customization.bottomBar.dockItemStartColorTransparency = Integer.parseInt(attributes.getValue("dockitemstartcolortransparency"));

				if (attributes.getValue("dockitemendcolor") != null)
					config.customization.bottomBar.dockItemEndColor = attributes.getValue("dockitemendcolor");

				if (attributes.getValue("dockitemendcolortransparency") != null)
					config.customization.bottomBar.dockItemEndColorTransparency = Integer.parseInt(attributes.getValue("dockitemendcolortransparency"));

			} else if (item.equals("mainarea")) {
				// bgimg is stored as the main area picture, and bgimgtransparency is the only
				// value parsed as a number in this branch.
				config.customization.mainArea.startColor = attributes.getValue("startcolor");
				config.customization.mainArea.endColor = attributes.getValue("endcolor");
				config.customization.mainArea.picture = attributes.getValue("bgimg");
				config.customization.mainArea.textColor = attributes.getValue("textcolor");
				if (attributes.getValue("bgimgtransparency") != null)
					config.customization.mainArea.pictureTransparency = Integer.parseInt(attributes.getValue("bgimgtransparency"));
			} else if (item.equals("selectitem")) {
				config.customization.selectItem.startColor = attributes.getValue("startcolor");
				if (attributes.getValue("startcolortransparency") != null)
					config.customization.selectItem.startColorTransparency = Integer.parseInt(attributes.getValue("startcolortransparency"));
				config.customization.selectItem.endColor = attributes.getValue("endcolor");
				if (attributes.getValue("endcolortransparency") != null)
					config.customization.selectItem.endColorTransparency = Integer.parseInt(attributes.getValue("endcolortransparency"));

				config.customization.selectItem.textColor = attributes.getValue("textcolor");
			} else if (item.equals("listitemseparator")) {
				// Every value of the separator is optional, so a custitem carrying only height
				// changes the height and leaves all colors as they were.
				if (attributes.getValue("startcolor") != null)
					config.customization.listSeparator.startColor = attributes.getValue("startcolor");
				if (attributes.getValue("startcolortransparency") != null)
					config.customization.listSeparator.startColorTransparency = Integer.parseInt(attributes.getValue("startcolortransparency"));
				if (attributes.getValue("midcolor") != null)
					config.customization.listSeparator.midColor = attributes.getValue("midcolor");
				if (attributes.getValue("midcolortransparency") != null)
					config.customization.listSeparator.midColorTransparency = Integer.parseInt(attributes.getValue("midcolortransparency"));
				if (attributes.getValue("endcolor") != null)
					config.customization.listSeparator.endColor = attributes.getValue("endcolor");
				if (attributes.getValue("endcolortransparency") != null)
					config.customization.listSeparator.endColorTransparency = Integer.parseInt(attributes.getValue("endcolortransparency"));

				if (attributes.getValue("height") != null)
					config.customization.listSeparator.height = Integer.parseInt(attributes.getValue("height"));
			} else if (item.equals("button")) {
				// Buttons take only three colors, each copied as given or null when absent.
				config.customization.buttons.startColor = attributes.getValue("startcolor");
				config.customization.buttons.endColor = attributes.getValue("endcolor");
				config.customization.buttons.textColor = attributes.getValue("textcolor");
			} else if (item.equals("other")) {
				// Only the push notification sound is read here, and only when the attribute is
				// present.
				if (attributes.getValue("pushnotifsound") != null)
					config.customization.other.pushNotifSound = attributes.getValue("pushnotifsound");
			}

		} else if (localName.equalsIgnoreCase(RESOURCES)) {
			// Created here so that each resource tag inside can append to it.
			config.resources = new ArrayList<Resource>();
		} else if (localName.equalsIgnoreCase(RESOURCE)) {
			Resource res = new Resource();
			// One Resource is appended per resource tag, with its path copied as given.
			res.path = attributes.getValue("path");
			// Timestamp given in sec, as the modification date; a missing "updated" attribute
			// makes the parse throw and stops the whole read.
			res.updatedDate = Integer.parseInt(attributes.getValue("updated"));
			config.resources.add(res);
		} else if (localName.equalsIgnoreCase(DOCK)) {
			// Switching to IN_DOCK lets closing dockitem tags step back to the dock and closing
			// dock tags step back to the configuration.
			config.dock = new Configuration.Dock();
			currentState = ParserState.IN_DOCK;
		} else if (localName.equalsIgnoreCase(DOCKITEM)) {
			// The item is appended before its children are parsed; closing caption and icon tags
			// later fill the last entry of config.dock.items, which is this item as long as no
			// other dockitem opens before they close.
			Configuration.Dock.DockItem dockItem = new Configuration.Dock.DockItem();
			dockItem.onselect = attributes.getValue("onselect");
			config.dock.items.add(dockItem);
			currentState = ParserState.IN_DOCK_ITEM;
		} else if (localName.equalsIgnoreCase("paypal")) {
			// Only the state changes here; the merchantname and account tags below write into
			// config.paypal while the parser is IN_PAYPAL.
			currentState = ParserState.IN_PAYPAL;
		} else if (localName.equalsIgnoreCase(INIT)) {
			config.init = new Init();
			// The init state is read from the attribute and stored as given.
			config.init.state = attributes.getValue("state");
		} else if (localName.equalsIgnoreCase(STATES)) {
			// Created here because each closing state tag appends the finished state to this list.
			config.states = new ArrayList<Configuration.State>();
		} else if (localName.equalsIgnoreCase(STATE)) {
			// Get attributes for state
			String id = attributes.getValue("id");
			String type = attributes.getValue("type");
			String onselect = attributes.getValue("onselect");
			String oncancel = attributes.getValue("oncancel");
			String datasource = attributes.getValue("datasource");
			String showads = attributes.getValue("showads");

			Log.v("BrineTec", "Parsing state " + id + " (type " + type + ")");
			// Each state starts with an empty array stack, which only control based states use.
			arrayStack = new Stack<ConfigParser.ArrayItem>();

			// The type attribute picks the model class and the ParserState. The comparison is
			// case-sensitive, and a missing type throws NullPointerException here, which
			// readConfig turns into a null result.
			if (type.equals(SELECTITEM)) {
				// We have a select item state
				state = new Configuration.SelectItemState();
				// Every branch sets id, the StateType from getStateTypeFromString and oncancel;
				// onselect is copied only for display text, input text, show HTML and table
				// entries states.
				state.id = id;
				state.type = getStateTypeFromString(type);
				state.oncancel = oncancel;

				currentState = ParserState.IN_SELECT_ITEM;
			} else if (type.equals(DISPLAYTEXT)) {
				state = new Configuration.DisplayTextState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				((DisplayTextState) state).onselect = onselect;
				state.oncancel = oncancel;

				currentState = ParserState.IN_DISPLAY_TEXT;
			} else if (type.equals(INPUTTEXT)) {
				state = new Configuration.InputTextState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				((InputTextState) state).onselect = onselect;
				state.oncancel = oncancel;

				currentState = ParserState.IN_INPUT_TEXT;

			} else if (type.equals(CONTACT)) {
				state = new Configuration.ContactState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				((ContactState) state).visibility = attributes.getValue("visibility");
				state.oncancel = oncancel;

				currentState = ParserState.IN_CONTACT;
			} else if (type.equals(MAKECALL)) {
				state = new Configuration.MakeCallState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				state.oncancel = oncancel;

				currentState = ParserState.IN_MAKE_CALL;
			} else if (type.equals(SENDSMS)) {
				state = new Configuration.SendSMSState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				state.oncancel = oncancel;

				currentState = ParserState.IN_SEND_SMS;
			} else if (type.equals(OPENURL)) {
				state = new Configuration.OpenUrlState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				state.oncancel = oncancel;

				currentState = ParserState.IN_OPEN_URL;
			} else if (type.equals(OPENEMAIL)) {
				state = new Configuration.OpenEmailState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				state.oncancel = oncancel;

				currentState = ParserState.IN_OPEN_EMAIL;
			} else if (type.equals(RSSSTREAM)) {
				state = new Configuration.RSSStreamState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				state.oncancel = oncancel;

				currentState = ParserState.IN_RSS_STREAM;
			} else if (type.equals(MEDIASTREAM)) {
				state = new Configuration.MediaStreamState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				state.oncancel = oncancel;

				currentState = ParserState.IN_MEDIA_STREAM;
			} else if (type.equals(SHOWHTML)) {
				state = new Configuration.ShowHTMLState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				((ShowHTMLState) state).onselect = onselect;
				state.oncancel = oncancel;

				currentState = ParserState.IN_SHOW_HTML;
			} else if (type.equals(TABLEENTRIES)) {
				state = new Configuration.TableEntriesState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				((TableEntriesState) state).onselect = onselect;
				((TableEntriesState) state).rows = new ArrayList<Configuration.TableEntriesState.TableEntriesRow>();
				state.oncancel = oncancel;

				currentState = ParserState.IN_TABLE_ENTRIES;
			} else if (type.equals(FREELAYOUT)) {
				// mainControl is not set here; the first type element parsed inside the state,
				// while it is still unset, becomes it.
				state = new Configuration.FreeLayoutState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				state.oncancel = oncancel;

				currentState = ParserState.IN_FREE_LAYOUT;
			} else if (type.equals(DYNAMICLIST)) {
				state = new Configuration.DynamicListState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				state.oncancel = oncancel;

				currentState = ParserState.IN_DYNAMIC_LIST;
			} else if (type.equals(PUSHNEWS)) {
				state = new Configuration.PushNewsState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				state.oncancel = oncancel;

				currentState = ParserState.IN_PUSH_NEWS;
			} else if (type.equals(PHONEBOOK)) {
				state = new Configuration.PhonebookState();
				state.id = id;
				state.type = getStateTypeFromString(type);
				((PhonebookState) state).contacts = new ArrayList<Configuration.PhonebookState.PhonebookContact>();
				state.oncancel = oncancel;

				currentState = ParserState.IN_PHONEBOOK;
			} else {
				// An unknown type leaves state null, so the closing state tag stores nothing,
				// while currentState keeps its previous value for the state's children.
				state = null;
			}

			if (state != null) {
				state.datasource = datasource;
				// showads is applied only when present and non-empty: "1" gives true and any other
				// value false; without it the state keeps its class default.
				if (showads != null && !showads.equals("")) {
					if (showads.equals("1")) {
						state.showads = true;
					} else {
						state.showads = false;
					}
				}
			}

		} else if (localName.equalsIgnoreCase(MENU)) {
			// menu counts only inside a select state; its items list is created here, so a second
			// menu in the same state replaces the items of the first.
			if (currentState == ParserState.IN_SELECT_ITEM) {
				((SelectItemState) state).items = new ArrayList<Item>();
				currentState = ParserState.IN_SELECT_ITEM_MENU;
			}
		} else if (localName.equalsIgnoreCase("c")) {
			if (isControlBasedState(currentState)) {
				// c and values open an unnamed array level; sortvalues and sortcriteria below open
				// named ones whose type tells endElement which list of a dynamic list receives the
				// item values.
				arrayStack.push(new ArrayItem());
			}
		} else if (localName.equalsIgnoreCase("values")) {
			if (isControlBasedState(currentState)) {
				arrayStack.push(new ArrayItem());
			}
		} else if (localName.equalsIgnoreCase("sortvalues")) {
			if (isControlBasedState(currentState)) {
				arrayStack.push(new ArrayItem("sortvalues"));
			}
		} else if (localName.equalsIgnoreCase("sortcriteria")) {
			if (isControlBasedState(currentState)) {
				arrayStack.push(new ArrayItem("sortcriteria"));
			}
		} else if (localName.equalsIgnoreCase(ITEM)) {
			switch (currentState) {
			// An item inside a select menu becomes a menu Item filled from its attributes, and the
			// state moves to IN_SELECT_ITEM_MENU_ITEM so the closing text tag can reach it.
			case IN_SELECT_ITEM_MENU:
				item = new Configuration.SelectItemState.Item();
				item.title = attributes.getValue("title");
				item.icon = attributes.getValue("icon");
				item.onselect = attributes.getValue("onselect");
				currentState = ParserState.IN_SELECT_ITEM_MENU_ITEM;
				break;
			}
			// In control states every item pushes a placeholder onto the top array level; a later
			// type element replaces it with a real control, otherwise endElement treats the item
			// as a plain value. This needs an open level, because peek on an empty arrayStack
			// throws EmptyStackException.
			if (isControlBasedState(currentState)) {
				arrayStack.peek().items.push(new Object());
			}
		} else if (localName.equalsIgnoreCase(TEXT)) {
			// Text content is read when the element ends
		} else if (localName.equalsIgnoreCase(PAGE)) {
			// We have a new page
			page = new DisplayTextState.Page();
			// Get type attribute (text = default or image)
			page.type = attributes.getValue("type");
			// Pages without a type attribute are text pages.
			if (page.type == null) {
				page.type = "text";
			}

			// Textformat is raw (= no formatting) by default
			page.textformat = attributes.getValue("textformat");
			if (page.textformat == null) {
				page.textformat = "raw";
			}
			// Only image pages read a path; text pages leave it unset and take their content from
			// the buffered text at the closing tag.
			if (page.type.equals("image")) {
				page.path = attributes.getValue("path");
			}
		} else if (localName.equalsIgnoreCase(INPUT)) {
			// We have an input tag. Set storage method for input
			if (currentState == ParserState.IN_INPUT_TEXT) {
				((InputTextState) state).storage = attributes.getValue("storage");
			}
		} else if (localName.equalsIgnoreCase(ROW)) {
			// A new row starts with an empty cell list; closing col tags append to it and the
			// closing row tag adds it to the table.
			tableEntriesRow = new TableEntriesState.TableEntriesRow();
			tableEntriesRow.cells = new ArrayList<TableEntriesState.TableEntriesCell>();
		} else if (localName.equalsIgnoreCase(COL)) {
			// Cell content is read when the element ends
		} else if (localName.equalsIgnoreCase("contact")) {
			// Any contact element reaches this branch and casts state to PhonebookState. The
			// contact is added to the list at once, and the contact_* closing tags that follow
			// fill its fields.
			contact = new PhonebookState.PhonebookContact();
			((PhonebookState) state).contacts.add(contact);
		} else {
			// Unknown tags are ignored unless they carry vartype="array" inside a control state;
			// then they open a level named after the tag, which the fallback branch of endElement
			// closes when a tag of the same name ends.
			String vartype = attributes.getValue("vartype");

			// Unknown array tags in control based states open a new array level
			if (isControlBasedState(currentState) && vartype != null && vartype.equals("array")) {
				Log.w("BrineTec", "Pushing unknown tag " + localName + " to array stack.");
				arrayStack.push(new ArrayItem(localName));
			}
		}
		// Ignore other states
	}

	/**
	 * Handles each closing tag: most branches copy the buffered text into the field named by the
	 * tag, choosing the target by currentState or by the current control, then null the buffer.
	 * Closing c, values, sortvalues and sortcriteria tags pop the array stack, a closing type tag
	 * creates and links a control, and a closing state tag stores the finished state.
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// ================================
		// Complete configuration section
		// ================================

		if (localName.equalsIgnoreCase(CONFIG)) {
			buffer = null;
		} else if (localName.equalsIgnoreCase(FORMATVERSION)) {
			// The text must be a bare integer; surrounding spaces or line breaks make parseInt
			// throw and readConfig return null.
			config.formatVersion = Integer.parseInt(buffer.toString());
			buffer = null;
		}

		// ================================
		// Init section
		// ================================

		else if (localName.equalsIgnoreCase(INIT)) {
			buffer = null;
		}

		// ================================
		// Servers section
		// ================================

		else if (localName.equalsIgnoreCase(SERVER)) {
			Server server = new Server();
			// The whole buffered text, untrimmed, becomes the server url, and the server is added
			// to the list opened by serverlist.
			server.url = buffer.toString();
			config.serverList.add(server);
			buffer = null;
		}

		// ================================
		// Dock section
		// ================================

		else if (localName.equalsIgnoreCase(DOCK)) {
			// Closing the dock returns to the configuration level; closing a dock item returns to
			// the dock.
			currentState = ParserState.IN_CONFIGURATION;
		} else if (localName.equalsIgnoreCase(DOCKITEM)) {
			currentState = ParserState.IN_DOCK;
		}

		// ================================
		// PayPal section
		// ================================

		else if (localName.equalsIgnoreCase("paypal")) {
			currentState = ParserState.IN_CONFIGURATION;
		} else if (localName.equalsIgnoreCase("merchantname")) {
			// The paypal fields are taken only while IN_PAYPAL; elsewhere these tags are ignored
			// and the buffer is left for the next startElement to replace.
			if (currentState == ParserState.IN_PAYPAL) {
				config.paypal.merchantName = buffer.toString();
				buffer = null;
			}
		} else if (localName.equalsIgnoreCase("liveappid")) {
			if (currentState == ParserState.IN_PAYPAL) {
				config.paypal.liveAPPid = buffer.toString();
				buffer = null;
			}
		} else if (localName.equalsIgnoreCase("livepaymentaccount")) {
			if (currentState == ParserState.IN_PAYPAL) {
				config.paypal.livePaymentAccount = buffer.toString();
				buffer = null;
			}
		} else if (localName.equalsIgnoreCase("testpaymentaccount")) {
			if (currentState == ParserState.IN_PAYPAL) {
				config.paypal.testPaymentAccount = buffer.toString();
				buffer = null;
			}
		}

		// ================================
		// Dock item section
		// ================================

		else if (localName.equalsIgnoreCase(CAPTION)) {
			if (currentState == ParserState.IN_DOCK_ITEM) {
				// The caption goes to the most recently opened dock item, and only while inside
				// one.
				config.dock.items.get(config.dock.items.size() - 1).caption = buffer.toString();
				buffer = null;
			}
		}

		// ================================
		// States section
		// ================================

		else if (localName.equalsIgnoreCase(STATES)) {
			buffer = null;
		} else if (localName.equalsIgnoreCase(STATE)) {
			// Only a recognised state is stored. Phonebook contacts are sorted once here, after
			// all of them are read, and currentState goes back to IN_CONFIGURATION for the next
			// state.
			if (state != null) {
				// Perform a final sort on phonebook contacts if necessary
				if (state.type == StateType.STATE_PHONEBOOK) {
					((PhonebookState) state).sortContacts();
				}
				// Simply add current state to config state list
				config.states.add(state);
			}
			currentState = ParserState.IN_CONFIGURATION;
			buffer = null;
		} else if (localName.equalsIgnoreCase(TITLE)) {
			// Title for current state
			switch (currentState) {
			case IN_SELECT_ITEM:
				((SelectItemState) state).title = buffer.toString();
				break;
			case IN_DISPLAY_TEXT:
				((DisplayTextState) state).title = buffer.toString();
				break;
			case IN_INPUT_TEXT:
				((InputTextState) state).title = buffer.toString();
				break;
			case IN_SHOW_HTML:
				((ShowHTMLState) state).title = buffer.toString();
				break;
			case IN_TABLE_ENTRIES:
				((TableEntriesState) state).title = buffer.toString();
				break;
			case IN_PHONEBOOK:
				((PhonebookState) state).title = buffer.toString();
				break;
			}
			buffer = null;
		}

		// Header images and clicks go to the header control in control based
		// states, otherwise to the current state
		else if (localName.equalsIgnoreCase("headerimg")) {
			// In control states the value goes to the current control only if it is a
			// HeaderControl, and is dropped for other controls; leftimg, rightimg, leftclick and
			// rightclick below follow the same routing.
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.HeaderControl) {
					((FreeLayoutState.HeaderControl) currentControl).headerimg = buffer.toString();
				}
			} else {
				// Outside control states only select, show HTML, phonebook, RSS and contact states
				// keep header images and clicks; other states drop them.
				switch (currentState) {
				case IN_SELECT_ITEM:
					((SelectItemState) state).headerimg = buffer.toString();
					break;
				case IN_SHOW_HTML:
					((ShowHTMLState) state).headerimg = buffer.toString();
					break;
				case IN_PHONEBOOK:
					((PhonebookState) state).headerimg = buffer.toString();
					break;
				case IN_RSS_STREAM:
					((RSSStreamState) state).headerimg = buffer.toString();
					break;
				case IN_CONTACT:
					((ContactState) state).headerimg = buffer.toString();
					break;
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("leftimg")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.HeaderControl) {
					((FreeLayoutState.HeaderControl) currentControl).leftimg = buffer.toString();
				}
			} else {
				switch (currentState) {
				case IN_SELECT_ITEM:
					((SelectItemState) state).leftimg = buffer.toString();
					break;
				case IN_SHOW_HTML:
					((ShowHTMLState) state).leftimg = buffer.toString();
					break;
				case IN_PHONEBOOK:
					((PhonebookState) state).leftimg = buffer.toString();
					break;
				case IN_RSS_STREAM:
					((RSSStreamState) state).leftimg = buffer.toString();
					break;
				case IN_CONTACT:
					((ContactState) state).leftimg = buffer.toString();
					break;
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("rightimg")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.HeaderControl) {
					((FreeLayoutState.HeaderControl) currentControl).rightimg = buffer.toString();
				}
			} else {
				switch (currentState) {
				case IN_SELECT_ITEM:
					((SelectItemState) state).rightimg = buffer.toString();
					break;
				case IN_SHOW_HTML:
					((ShowHTMLState) state).rightimg = buffer.toString();
					break;
				case IN_PHONEBOOK:
					((PhonebookState) state).rightimg = buffer.toString();
					break;
				case IN_RSS_STREAM:
					((RSSStreamState) state).rightimg = buffer.toString();
					break;
				case IN_CONTACT:
					((ContactState) state).rightimg = buffer.toString();
					break;
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("leftclick")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.HeaderControl) {
					((FreeLayoutState.HeaderControl) currentControl).leftclick = buffer.toString();
				}
			} else {
				switch (currentState) {
				case IN_SELECT_ITEM:
					((SelectItemState) state).leftclick = buffer.toString();
					break;
				case IN_SHOW_HTML:
					((ShowHTMLState) state).leftclick = buffer.toString();
					break;
				case IN_PHONEBOOK:
					((PhonebookState) state).leftclick = buffer.toString();
					break;
				case IN_RSS_STREAM:
					((RSSStreamState) state).leftclick = buffer.toString();
					break;
				case IN_CONTACT:
					((ContactState) state).leftclick = buffer.toString();
					break;
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("rightclick")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.HeaderControl) {
					((FreeLayoutState.HeaderControl) currentControl).rightclick = buffer.toString();
				}
			} else {
				switch (currentState) {
				case IN_SELECT_ITEM:
					((SelectItemState) state).rightclick = buffer.toString();
					break;
				case IN_SHOW_HTML:
					((ShowHTMLState) state).rightclick = buffer.toString();
					break;
				case IN_PHONEBOOK:
					((PhonebookState) state).rightclick = buffer.toString();
					break;
				case IN_RSS_STREAM:
					((RSSStreamState) state).rightclick = buffer.toString();
					break;
				case IN_CONTACT:
					((ContactState) state).rightclick = buffer.toString();
					break;
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase(ICON)) {
			// icon serves four state kinds and, while IN_DOCK_ITEM, the dock item being built.
			switch (currentState) {
			case IN_DISPLAY_TEXT:
				((DisplayTextState) state).icon = buffer.toString();
				break;
			case IN_INPUT_TEXT:
				((InputTextState) state).icon = buffer.toString();
				break;
			case IN_TABLE_ENTRIES:
				((TableEntriesState) state).icon = buffer.toString();
				break;
			case IN_CONTACT:
				((ContactState) state).icon = buffer.toString();
				break;
			case IN_DOCK_ITEM:
				config.dock.items.get(config.dock.items.size() - 1).icon = buffer.toString();
				break;
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase(MENU)) {
			// Any closing menu tag sets IN_SELECT_ITEM, whatever state was active.
			currentState = ParserState.IN_SELECT_ITEM;
			buffer = null;
		} else if (localName.equalsIgnoreCase(ITEM)) {
			// Closing a menu item stores it and steps back to IN_SELECT_ITEM_MENU; the control
			// branch below is then skipped because menu states are not control based.
			switch (currentState) {
			case IN_SELECT_ITEM_MENU_ITEM:
				((SelectItemState) state).items.add(item);
				currentState = ParserState.IN_SELECT_ITEM_MENU;
				item = null;
				break;
			}
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control parentControl;
				// A placeholder still on top means no type element came, so the item is a plain
				// value for the parent control: the control on the level below, or mainControl
				// when one level is open. Example:
				// <c><item><type>dropdownlist</type><values><item>Red</item></values></item></c>
				// opens two levels, so "Red" is added to the drop-down list found on the first.
				if (!(arrayStack.get(arrayStack.size() - 1).items.peek() instanceof FreeLayoutState.Control)) {
					if (arrayStack.size() > 1) {
						parentControl = arrayStack.get(arrayStack.size() - 2).peekTopControl();
					} else {
						parentControl = ((FreeLayoutState) state).mainControl;
					}
					if (parentControl instanceof FreeLayoutState.DropDownListControl) {
						FreeLayoutState.DropDownListControl ddlc = (FreeLayoutState.DropDownListControl) parentControl;
						ddlc.values.add(buffer.toString());
					} else if (parentControl instanceof FreeLayoutState.DynamicListControl) {
						FreeLayoutState.DynamicListControl dlc = (FreeLayoutState.DynamicListControl) parentControl;
						// For a dynamic list the level's type picks the target: items under
						// sortvalues go to sortValues, items under sortcriteria to sortCriteria,
						// and items under an unnamed level are dropped.
						if (arrayStack.peek().type.equals("sortvalues")) {
							dlc.sortValues.add(buffer.toString());
						} else if (arrayStack.peek().type.equals("sortcriteria")) {
							dlc.sortCriteria.add(buffer.toString());
						}
					}
				}
				// This pop matches the push made when the item opened, keeping each level's
				// entries in step with its open item tags.
				arrayStack.peek().items.pop();
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase(TEXT)) {
			// Plain states keep text directly; inside a select menu item it goes to that item.
			switch (currentState) {
			case IN_INPUT_TEXT:
				((InputTextState) state).text = buffer.toString();
				break;
			case IN_TABLE_ENTRIES:
				((TableEntriesState) state).text = buffer.toString();
				break;
			case IN_CONTACT:
				((ContactState) state).text = buffer.toString();
				break;
			case IN_SELECT_ITEM_MENU_ITEM:
				item.text = buffer.toString();
				break;
			case IN_SEND_SMS:
				((SendSMSState) state).text = buffer.toString();
				break;
			}
			// Free layout control
			if (isControlBasedState(currentState)) {
				// In control states text becomes a header's title or the text of a text, button or
				// HTML control; other control kinds drop it.
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.HeaderControl) {
					((FreeLayoutState.HeaderControl) currentControl).title = buffer.toString();
				} else if (currentControl instanceof FreeLayoutState.TextControl) {
					((FreeLayoutState.TextControl) currentControl).text = buffer.toString();
				} else if (currentControl instanceof FreeLayoutState.ButtonControl) {
					((FreeLayoutState.ButtonControl) currentControl).text = buffer.toString();
				} else if (currentControl instanceof FreeLayoutState.HTMLControl) {
					((FreeLayoutState.HTMLControl) currentControl).text = buffer.toString();
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("textsize")) {
			// Style tags apply only to the control kinds tested in each branch; the value must
			// parse as an integer for those kinds or the read fails.
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.TextControl) {
					((FreeLayoutState.TextControl) currentControl).size = Integer.parseInt(buffer.toString());
				} else if (currentControl instanceof FreeLayoutState.TextInputControl) {
					((FreeLayoutState.TextInputControl) currentControl).size = Integer.parseInt(buffer.toString());
				} else if (currentControl instanceof FreeLayoutState.DropDownListControl) {
					((FreeLayoutState.DropDownListControl) currentControl).size = Integer.parseInt(buffer.toString());
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("textfont")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.TextControl) {
					((FreeLayoutState.TextControl) currentControl).font = buffer.toString();
				} else if (currentControl instanceof FreeLayoutState.TextInputControl) {
					((FreeLayoutState.TextInputControl) currentControl).font = buffer.toString();
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("textcolor")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.TextControl) {
					((FreeLayoutState.TextControl) currentControl).color = buffer.toString();
				} else if (currentControl instanceof FreeLayoutState.TextInputControl) {
					((FreeLayoutState.TextInputControl) currentControl).color = buffer.toString();
				} else if (currentControl instanceof FreeLayoutState.DropDownListControl) {
					((FreeLayoutState.DropDownListControl) currentControl).color = buffer.toString();
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("textalign")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.TextControl) {
					// Alignment values are: 0, 1, 2 : 0 = left, 1 = center and
					// 2 = right
					int textalign = Integer.parseInt(buffer.toString());
					// 0 gives LEFT, 1 CENTER and every other number RIGHT, so 2 and 5 both
					// right-align.
					if (textalign == 0) {
						((FreeLayoutState.TextControl) currentControl).alignment = FreeLayoutState.TextControl.Alignment.LEFT;
					} else if (textalign == 1) {
						((FreeLayoutState.TextControl) currentControl).alignment = FreeLayoutState.TextControl.Alignment.CENTER;
					} else {
						((FreeLayoutState.TextControl) currentControl).alignment = FreeLayoutState.TextControl.Alignment.RIGHT;
					}
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("bold")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.TextControl) {
					// Flags here and in the branches below are true only for the value 1; 0, 2 or
					// -1 all give false.
					int bold = Integer.parseInt(buffer.toString());
					((FreeLayoutState.TextControl) currentControl).bold = (bold == 1);
				} else if (currentControl instanceof FreeLayoutState.TextInputControl) {
					int bold = Integer.parseInt(buffer.toString());
					((FreeLayoutState.TextInputControl) currentControl).bold = (bold == 1);
				} else if (currentControl instanceof FreeLayoutState.DropDownListControl) {
					int bold = Integer.parseInt(buffer.toString());
					((FreeLayoutState.DropDownListControl) currentControl).bold = (bold == 1);
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("italic")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.TextControl) {
					int italic = Integer.parseInt(buffer.toString());
					((FreeLayoutState.TextControl) currentControl).italic = (italic == 1);
				} else if (currentControl instanceof FreeLayoutState.TextInputControl) {
					int italic = Integer.parseInt(buffer.toString());
					((FreeLayoutState.TextInputControl) currentControl).italic = (italic == 1);
				} else if (currentControl instanceof FreeLayoutState.DropDownListControl) {
					int italic = Integer.parseInt(buffer.toString());
					((FreeLayoutState.DropDownListControl) currentControl).italic = (italic == 1);
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("underline")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.TextControl) {
					int underline = Integer.parseInt(buffer.toString());
					((FreeLayoutState.TextControl) currentControl).underline = (underline == 1);
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("multiline")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.TextInputControl) {
					int multiline = Integer.parseInt(buffer.toString());
					((FreeLayoutState.TextInputControl) currentControl).multiline = (multiline == 1);
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("texthidden")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.TextInputControl) {
					int textHidden = Integer.parseInt(buffer.toString());
					if (textHidden == 1) {
						((FreeLayoutState.TextInputControl) currentControl).textHidden = true;
					} else {
						((FreeLayoutState.TextInputControl) currentControl).textHidden = false;
					}
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("position")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				// Position is set on whatever getCurrentControl returns, which is fakeControl
				// while the item's type is not yet known.
				currentControl.position = Integer.parseInt(buffer.toString());
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("childrenposition")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				// Only container controls take a children position; for other kinds the value is
				// dropped.
				if (currentControl instanceof FreeLayoutState.Container) {
					((FreeLayoutState.Container) currentControl).childrenPosition = Integer.parseInt(buffer.toString());
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("sizeaccurate")) {
			if (isControlBasedState(currentState)) {
				int accurate = Integer.parseInt(buffer.toString());
				FreeLayoutState.Control currentControl = getCurrentControl();
				currentControl.accurateSize = (accurate == 1);
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("width")) {
			if (isControlBasedState(currentState)) {
				int width = Integer.parseInt(buffer.toString());
				FreeLayoutState.Control currentControl = getCurrentControl();
				currentControl.width = width;
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("sizeunit")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				String unit = buffer.toString();
				// Only the exact text "dp" selects DP; anything else, including an empty element
				// or " dp " with spaces, gives percent.
				if (unit != null && unit.equals("dp")) {
					currentControl.sizeUnit = FreeLayoutState.Control.SizeUnit.SIZE_UNIT_DP;
				} else {
					currentControl.sizeUnit = FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT;
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("height")) {
			if (isControlBasedState(currentState)) {
				int height = Integer.parseInt(buffer.toString());
				FreeLayoutState.Control currentControl = getCurrentControl();
				currentControl.height = height;
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("id")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				currentControl.id = buffer.toString();
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("formname")) {
			if (isControlBasedState(currentState)) {
				// formname is expected only on container controls, since this cast is unchecked
				// and any other control kind throws ClassCastException.
				FreeLayoutState.Container currentControl = (FreeLayoutState.Container) getCurrentControl();
				currentControl.formName = buffer.toString();
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("onselect")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				currentControl.onselect = buffer.toString();
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("visible")) {
			if (isControlBasedState(currentState)) {
				int visible = Integer.parseInt(buffer.toString());
				FreeLayoutState.Control currentControl = getCurrentControl();
				// visible only affects header and footer controls; 1 shows them and any other
				// number hides them.
				if (currentControl instanceof FreeLayoutState.HeaderControl) {
					((FreeLayoutState.HeaderControl) currentControl).visible = visible == 1;
				} else if (currentControl instanceof FreeLayoutState.FooterControl) {
					((FreeLayoutState.FooterControl) currentControl).visible = visible == 1;
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("bordereffect")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.PictureControl) {
					int borderEffect = Integer.parseInt(buffer.toString());
					// Only the value 1 sets FADING; any other number leaves the border effect as
					// it was.
					if (borderEffect == 1) {
						((FreeLayoutState.PictureControl) currentControl).borderEffect = FreeLayoutState.PictureControl.BorderEffect.FADING;
					}
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("stretchmode")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.PictureControl) {
					// Unlike the other numeric tags, a bad value here does not fail the read: the
					// catch falls back to FIT_INSIDE. Otherwise 0 gives FIT_INSIDE, 1 FILL and any
					// other number MATCH_INSIDE.
					try {
						int stretchMode = Integer.parseInt(buffer.toString());
						if (stretchMode == 0) {
							((FreeLayoutState.PictureControl) currentControl).stretchMode = FreeLayoutState.PictureControl.StretchMode.FIT_INSIDE;
						} else if (stretchMode == 1) {
							((FreeLayoutState.PictureControl) currentControl).stretchMode = FreeLayoutState.PictureControl.StretchMode.FILL;
						} else {
							((FreeLayoutState.PictureControl) currentControl).stretchMode = FreeLayoutState.PictureControl.StretchMode.MATCH_INSIDE;
						}
					} catch (Exception e) {
						((FreeLayoutState.PictureControl) currentControl).stretchMode = FreeLayoutState.PictureControl.StretchMode.FIT_INSIDE;
					}
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("mode")) {
			if (isControlBasedState(currentState)) {
				// The number is parsed before the control kind is checked, so a non-numeric mode
				// fails the read even for controls that ignore it; for date-time controls 0
				// selects date and any other value time.
				int mode = Integer.parseInt(buffer.toString());
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.DateTimeControl) {
					if (mode == 0) {
						((FreeLayoutState.DateTimeControl) currentControl).mode = FreeLayoutState.DateTimeControl.DateTimeMode.DATE_TIME_MODE_DATE;
					} else {
						((FreeLayoutState.DateTimeControl) currentControl).mode = FreeLayoutState.DateTimeControl.DateTimeMode.DATE_TIME_MODE_TIME;
					}
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("bgpicture")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				// Only free layout controls take a background picture.
				if (currentControl instanceof FreeLayoutState.FreeLayoutControl) {
					((FreeLayoutState.FreeLayoutControl) currentControl).backgroundImage = buffer.toString();
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("bgimg")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				currentControl.bgImg = buffer.toString();
			} else {
				// Outside control states the background image belongs to the state itself, so
				// state must be set here.
				state.bgImg = buffer.toString();
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("bgcolor")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				currentControl.bgColor = buffer.toString();
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("bgtransparency")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				currentControl.bgColorTransparency = Integer.parseInt(buffer.toString());
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("bordercolor")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				currentControl.borderColor = buffer.toString();
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("bordersize")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				currentControl.borderSize = Integer.parseInt(buffer.toString());
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("showsearchbox")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.DynamicListControl) {
					// The search box is shown only for the value 1.
					int mode = Integer.parseInt(buffer.toString());
					if (mode == 1) {
						((FreeLayoutState.DynamicListControl) currentControl).showSearchBox = true;
					} else {
						((FreeLayoutState.DynamicListControl) currentControl).showSearchBox = false;
					}
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("showsortbutton")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.DynamicListControl) {
					int mode = Integer.parseInt(buffer.toString());
					if (mode == 1) {
						((FreeLayoutState.DynamicListControl) currentControl).showSortButton = true;
					} else {
						((FreeLayoutState.DynamicListControl) currentControl).showSortButton = false;
					}
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("sourcemode")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.VideoControl) {
					int mode = Integer.parseInt(buffer.toString());
					// For video and audio controls 0 selects a URL source and any other number a
					// file source.
					if (mode == 0) {
						((FreeLayoutState.VideoControl) currentControl).sourceMode = FreeLayoutState.VideoControl.VideoSourceMode.VIDEO_SOURCE_URL;
					} else {
						((FreeLayoutState.VideoControl) currentControl).sourceMode = FreeLayoutState.VideoControl.VideoSourceMode.VIDEO_SOURCE_FILE;
					}
				} else if (currentControl instanceof FreeLayoutState.AudioControl) {
					int mode = Integer.parseInt(buffer.toString());
					if (mode == 0) {
						((FreeLayoutState.AudioControl) currentControl).sourceMode = FreeLayoutState.AudioControl.AudioSourceMode.AUDIO_SOURCE_URL;
					} else {
						((FreeLayoutState.AudioControl) currentControl).sourceMode = FreeLayoutState.AudioControl.AudioSourceMode.AUDIO_SOURCE_FILE;
					}
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("youtubeid")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.VideoControl) {
					((FreeLayoutState.VideoControl) currentControl).youtubeID = buffer.toString();
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase("showprogress")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.AudioControl) {
					// This branch and the showtime one leave the buffer set; the next startElement
					// replaces it.
					int showProgress = Integer.parseInt(buffer.toString());
					((FreeLayoutState.AudioControl) currentControl).showProgress = (showProgress == 1);
				}
			}
		} else if (localName.equalsIgnoreCase("showtime")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.AudioControl) {
					int showTime = Integer.parseInt(buffer.toString());
					((FreeLayoutState.AudioControl) currentControl).showTime = (showTime == 1);
				}
			}
		} else if (localName.equalsIgnoreCase(PAGE)) {
			// We have a final page in display text
			if (((DisplayTextState) state).pages == null) {
				((DisplayTextState) state).pages = new ArrayList<Page>();
			}
			// The pages list is created on the first page. The page text is the buffered content,
			// and state must be a DisplayTextState for the casts here.
			page.text = buffer.toString();
			((DisplayTextState) state).pages.add(page);
			buffer = null;
		} else if (localName.equalsIgnoreCase(INPUT)) {
			if (currentState == ParserState.IN_INPUT_TEXT) {
				((InputTextState) state).input = buffer.toString();
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase(PHONENUMBER)) {
			// A phone number belongs to SMS or call states and is dropped elsewhere.
			switch (currentState) {
			case IN_SEND_SMS:
				((SendSMSState) state).phoneNumber = buffer.toString();
				break;
			case IN_MAKE_CALL:
				((MakeCallState) state).phoneNumber = buffer.toString();
				break;
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase(URL)) {
			// The same url tag serves four state kinds directly and, in control states, HTML,
			// video and audio controls.
			switch (currentState) {
			case IN_SHOW_HTML:
				((ShowHTMLState) state).url = buffer.toString();
				break;
			case IN_RSS_STREAM:
				((RSSStreamState) state).url = buffer.toString();
				break;
			case IN_MEDIA_STREAM:
				((MediaStreamState) state).url = buffer.toString();
				break;
			case IN_OPEN_URL:
				((OpenUrlState) state).url = buffer.toString();
				break;
			}
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control currentControl = getCurrentControl();
				if (currentControl instanceof FreeLayoutState.HTMLControl) {
					((FreeLayoutState.HTMLControl) currentControl).url = buffer.toString();
				} else if (currentControl instanceof FreeLayoutState.VideoControl) {
					((FreeLayoutState.VideoControl) currentControl).url = buffer.toString();
				} else if (currentControl instanceof FreeLayoutState.AudioControl) {
					((FreeLayoutState.AudioControl) currentControl).url = buffer.toString();
				}
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase(TO)) {
			// to, subject and body are kept only inside an open email state.
			switch (currentState) {
			case IN_OPEN_EMAIL:
				((OpenEmailState) state).to = buffer.toString();
				break;
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase(SUBJECT)) {
			switch (currentState) {
			case IN_OPEN_EMAIL:
				((OpenEmailState) state).subject = buffer.toString();
				break;
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase(BODY)) {
			switch (currentState) {
			case IN_OPEN_EMAIL:
				((OpenEmailState) state).body = buffer.toString();
				break;
			}
			buffer = null;
		} else if (localName.equalsIgnoreCase(HTML)) {
			((ShowHTMLState) state).html = buffer.toString();
			buffer = null;
		} else if (localName.equalsIgnoreCase(ROW)) {
			((TableEntriesState) state).rows.add(tableEntriesRow);
			// Clearing the row means a col that appears before the next row opens has no row to
			// add to.
			tableEntriesRow = null;
			buffer = null;
		} else if (localName.equalsIgnoreCase(COL)) {
			// Each col adds one cell holding its untrimmed text to the row opened by the enclosing
			// row tag.
			TableEntriesState.TableEntriesCell cell = new TableEntriesState.TableEntriesCell();
			cell.text = buffer.toString();
			tableEntriesRow.cells.add(cell);
			buffer = null;
		} else if (localName.equalsIgnoreCase("c")) {
			if (isControlBasedState(currentState)) {
				// Each pop here matches the push made when the same tag opened, as long as the
				// state kind has not changed in between.
				arrayStack.pop();
			}
		} else if (localName.equalsIgnoreCase("values")) {
			if (isControlBasedState(currentState)) {
				arrayStack.pop();
			}
		} else if (localName.equalsIgnoreCase("sortvalues")) {
			if (isControlBasedState(currentState)) {
				arrayStack.pop();
			}
		} else if (localName.equalsIgnoreCase("sortcriteria")) {
			if (isControlBasedState(currentState)) {
				arrayStack.pop();
			}
		} else if (localName.equalsIgnoreCase("type")) {
			if (isControlBasedState(currentState)) {
				FreeLayoutState.Control control = null;
				// The text names the control class, matched case-insensitively. An unrecognised
				// name returns early, creating nothing and leaving the item's placeholder in
				// place, so later property tags of that item go to fakeControl.
				String controlType = buffer.toString();

				if (controlType.equalsIgnoreCase("freelayout")) {
					control = new FreeLayoutState.FreeLayoutControl();
				} else if (controlType.equalsIgnoreCase("header")) {
					control = new FreeLayoutState.HeaderControl();
				} else if (controlType.equalsIgnoreCase("footer")) {
					control = new FreeLayoutState.FooterControl();
				} else if (controlType.equalsIgnoreCase("vbar")) {
					control = new FreeLayoutState.VBarControl();
				} else if (controlType.equalsIgnoreCase("hbar")) {
					control = new FreeLayoutState.HBarControl();
				} else if (controlType.equalsIgnoreCase("vscroll")) {
					control = new FreeLayoutState.VScrollControl();
				} else if (controlType.equalsIgnoreCase("hscroll")) {
					control = new FreeLayoutState.HScrollControl();
				} else if (controlType.equalsIgnoreCase("gallery")) {
					control = new FreeLayoutState.GalleryControl();
				} else if (controlType.equalsIgnoreCase("text")) {
					control = new FreeLayoutState.TextControl();
				} else if (controlType.equalsIgnoreCase("textinput")) {
					control = new FreeLayoutState.TextInputControl();
				} else if (controlType.equalsIgnoreCase("button")) {
					control = new FreeLayoutState.ButtonControl();
				} else if (controlType.equalsIgnoreCase("picture")) {
					control = new FreeLayoutState.PictureControl();
				} else if (controlType.equalsIgnoreCase("table")) {
					control = new FreeLayoutState.TableControl();
				} else if (controlType.equalsIgnoreCase("tablerow")) {
					control = new FreeLayoutState.TableControl.TableRowControl();
				} else if (controlType.equalsIgnoreCase("tablecell")) {
					control = new FreeLayoutState.TableControl.TableRowControl.TableCellControl();
				} else if (controlType.equalsIgnoreCase("dynamiclist")) {
					control = new FreeLayoutState.DynamicListControl();
				} else if (controlType.equalsIgnoreCase("dynamiclistitem")) {
					control = new FreeLayoutState.DynamicListItemControl();
				} else if (controlType.equalsIgnoreCase("pushnews")) {
					control = new FreeLayoutState.PushNewsControl();
				} else if (controlType.equalsIgnoreCase("html")) {
					control = new FreeLayoutState.HTMLControl();
				} else if (controlType.equalsIgnoreCase("dropdownlist")) {
					control = new FreeLayoutState.DropDownListControl();
				} else if (controlType.equalsIgnoreCase("datetime")) {
					control = new FreeLayoutState.DateTimeControl();
				} else if (controlType.equalsIgnoreCase("video")) {
					control = new FreeLayoutState.VideoControl();
				} else if (controlType.equalsIgnoreCase("audio")) {
					control = new FreeLayoutState.AudioControl();
				}

				if (control == null)
					return;

				// The first control of a state becomes mainControl. It is not placed on the array
				// stack, so getCurrentControl reaches it only while no array level is open.
				if (((FreeLayoutState) state).mainControl == null) {
					((FreeLayoutState) state).mainControl = control;
					control.parent = null;
				} else {
					FreeLayoutState.Container parent;
					// With one open level the parent is mainControl; with deeper nesting it is the
					// top entry of the level below. Both are cast to Container, so only container
					// controls may hold arrays of child controls.
					if (arrayStack.size() == 1) {
						parent = (FreeLayoutState.Container) ((FreeLayoutState) state).mainControl;
					} else {
						parent = (FreeLayoutState.Container) arrayStack.get(arrayStack.size() - 2).items.peek();
					}
					parent.children.add(control);
					control.parent = parent;
					// Replacing the placeholder makes this control the target of getCurrentControl
					// for the rest of the item, and the parent for levels opened inside it.
					arrayStack.peek().items.set(arrayStack.peek().items.size() - 1, control);
				}
				// Every control, mainControl included, keeps a link to the state it belongs to.
				control.state = state;
			}
			buffer = null;
		}

		// ================================
		// Contact section
		// ================================

		else if (localName.equalsIgnoreCase(CONTACT_FIRSTNAME)) {
			// Each contact_* tag fills the contact most recently opened; the main and secondary
			// phones are stored as mobile_phone and other_phone.
			contact.firstname = buffer.toString();
			buffer = null;
		} else if (localName.equalsIgnoreCase(CONTACT_LASTNAME)) {
			contact.lastname = buffer.toString();
			buffer = null;
		} else if (localName.equalsIgnoreCase(CONTACT_POSITION)) {
			contact.position = buffer.toString();
			buffer = null;
		} else if (localName.equalsIgnoreCase(CONTACT_COMPANY)) {
			contact.company = buffer.toString();
			buffer = null;
		} else if (localName.equalsIgnoreCase(CONTACT_MAIN_PHONE)) {
			contact.mobile_phone = buffer.toString();
			buffer = null;
		} else if (localName.equalsIgnoreCase(CONTACT_SECONDARY_PHONE)) {
			contact.other_phone = buffer.toString();
			buffer = null;
		} else if (localName.equalsIgnoreCase(CONTACT_EMAIL)) {
			contact.email = buffer.toString();
			buffer = null;
		} else if (localName.equalsIgnoreCase(CONTACT_NOTES)) {
			contact.notes = buffer.toString();
			buffer = null;
		}

		// ================================
		// Picture section
		// ================================

		else if (localName.equalsIgnoreCase(PICTURE)) {
			// In a phonebook the picture belongs to the current contact; in control states it
			// becomes the path of a picture control, and elsewhere it is dropped.
			if (currentState == ParserState.IN_PHONEBOOK) {
				contact.picture = buffer.toString();
			} else if (isControlBasedState(currentState)) {
				if (getCurrentControl() instanceof FreeLayoutState.PictureControl) {
					FreeLayoutState.PictureControl currentControl = (FreeLayoutState.PictureControl) getCurrentControl();
					currentControl.path = buffer.toString();
				}
			}
			buffer = null;
		} else {
			// Here we are apparently parsing an unknown tag, check if value on the top of stack is the same
			// if yes, pop it from stack and log current parsing error.
			if (isControlBasedState(currentState) && arrayStack.size() > 0 && arrayStack.peek().type.equals(localName)) {
				// The name test is case-sensitive, matching the local name pushed in startElement,
				// so only the level this tag opened is popped; other unknown tags leave both the
				// stack and the buffer untouched.
				Log.w("BrineTec", "Poping unknown tag " + localName + " from array stack.");
				arrayStack.pop();
			}

		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Characters are between opening and closing tags
		String read = new String(ch, start, length);
		// SAX may split one text node across several calls, so chunks are appended; while the
		// buffer is null, after a closing tag, the text is dropped.
		if (this.buffer != null) {
			buffer.append(read);
		}
	}

	// Get state type from xml tag
	protected StateType getStateTypeFromString(String typeString) {
		// Maps the type attribute to a StateType using the same case-sensitive names as
		// startElement; any other string gives STATE_UNKNOWN, though startElement calls this only
		// for names it has already matched.
		return typeString.equals(SELECTITEM) ? StateType.STATE_SELECT_ITEM : typeString.equals(DISPLAYTEXT) ? StateType.STATE_DISPLAY_TEXT : typeString
				.equals(INPUTTEXT) ? StateType.STATE_INPUT_TEXT : typeString.equals(CONTACT) ? StateType.STATE_CONTACT : typeString.equals(MAKECALL) ? StateType.STATE_MAKE_CALL
				: typeString.equals(OPENURL) ? StateType.STATE_OPEN_URL
				: typeString.equals(SENDSMS) ? StateType.STATE_SEND_SMS
				: typeString.equals(RSSSTREAM) ? StateType.STATE_RSS_STREAM : typeString.equals(MEDIASTREAM) ? StateType.STATE_MEDIA_STREAM
						: typeString.equals(OPENEMAIL) ? StateType.STATE_OPEN_EMAIL : typeString.equals(SHOWHTML) ? StateType.STATE_SHOW_HTML : typeString.equals(TABLEENTRIES) ? StateType.STATE_TABLE_ENTRIES
								: typeString.equals(FREELAYOUT) ? StateType.STATE_FREE_LAYOUT : typeString.equals(DYNAMICLIST) ? StateType.STATE_DYNAMIC_LIST : typeString.equals(PUSHNEWS) ? StateType.STATE_PUSH_NEWS
										: typeString.equals(PHONEBOOK) ? StateType.STATE_PHONEBOOK : StateType.STATE_UNKNOWN;

	}
}
