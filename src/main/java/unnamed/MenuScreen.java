/*
 * Builds a screen of pages from the "moregames" menu data, each page either a single icon entry or
 * a folder of text rows, and drives the soft keys for whichever is selected. enter must run first:
 * it reads the data files into pageLayout, laid out as flat slices indexed by page. runState then
 * builds the widgets from pageLayout. handleEvent and handleKey use the selected host index to
 * choose between icon and folder behaviour. reset takes the widgets apart in the order runState
 * built them and empties pageLayout, so enter has to fill it again before the next runState.
 */
package unnamed;

public final class MenuScreen extends GameScreen
{
	/**
	 * page layout data (cache)
	 */
	public PageLayout pageLayout;
		
	/**
	 * Creates tempRow, pageLayout and cursor2 once for the screen; later calls fill them and empty
	 * them rather than replacing them.
	 */
	public MenuScreen()
	{
		super(21, 1179684, 11, (byte)0);
		
		this.tempRow = new GameMenu(5);
		this.pageLayout = new PageLayout();
		this.cursor2 = new Cursor3();
	}
	
	// scroll row around the menu body
	public GameMenu tempRow;
	
	/**
	 * Template cursor whose bounds, alignment, font and maxWidth runState copies from the first
	 * folder's first row; each folder row after row 0 is given the same form.
	 */
	private Cursor3 cursor2;

	/**
	 * Set in runState from view entry 12; reset moves it back under backRow.previousParent when
	 * that is known, and then clears it.
	 */
	public Cursor3 focusCursor;

	/**
	 * handleEvent checks focus against this row; reset detaches it and empties it on every pass.
	 */
	public GameMenu backRow = new GameMenu(5);

	// The node that marks the selected row (moved into it by attachMarker; the row text starts
	// after it) and the indicator shown while the soft-key menu has items: plain empty nodes, as
	// no layout entry of this program holds them.
	public Block selectionMarker = new Entity();
	public Block scrollIndicator = new Entity();

	public final void runState()
	{
		super.runState();
		// The cursor is kept so that reset can reattach it. The value is read after
		// super.runState, which is presumably where the view it comes from gets set up.
		this.focusCursor = (Cursor3)GameHelper.nextOrIndexed(12, this.view);
		
		ScriptContext state = this.frame.context;
		Element menuBody = (Element)GameHelper.nextOrIndexed(11, state);
		
		// create a frame within menu body
		CityFileWriter.initScrollMenu(GameHelper.getChild(0, menuBody), menuBody, 30, 1, 1000, this.tempRow);
		// Attaching tempRow to the root first and then moving menuBody inside it makes menuBody
		// scroll inside tempRow at menuBody's original position. reset reverses this by
		// reattaching menuBody to state entry 0.
		this.tempRow.setParent(this.rootNode);
		CityFileWriter.placeAt(menuBody.x, menuBody.y, this.tempRow);
		menuBody.setParent(this.tempRow);
		
		// copy the layout of the first folder's cursor
		Cursor3 cursor2 = (Cursor3)GameHelper.getChild(0, GameHelper.getItem(0, (GameMenu)GameHelper.getChild(0, (Element)GameHelper.nextOrIndexed(15, state))));
		// Realigning only when the alignment differs avoids a relayout when both cursors already
		// match.
		GameHelper.setBounds(cursor2.x, cursor2.y, cursor2.width, cursor2.height, this.cursor2);
		if (this.cursor2.alignment != cursor2.alignment)
		{
			this.cursor2.alignment = cursor2.alignment;
			GameHelper.relayout(this.cursor2);
		}
		this.cursor2.setFont(cursor2.font);
		this.cursor2.maxWidth = cursor2.width;
		
		GameMenu menu = this.host;
		int lastPageID = 0, pageChildID = 0, childMenuID = 0;
		// sz is the number of folder bodies the layout provides, at entries 15, 16, and so on.
		// Folder pages beyond sz are neither built nor added to the host menu.
		int sz = (Integer)GameHelper.nextOrIndexed(13, state);
		GameMenu lastPageMenu = (GameMenu)GameHelper.nextOrIndexed(5, state);
		// the pages' soft-key list takes their keys (focusTarget) and tells this screen its choice
		((Reader)lastPageMenu).owner = this;
		
		int pages;
		// pageLayout.count is taken as the upper bound on host slots. childMenuID below counts
		// only the pages that are actually added, so the host stays packed even when pages are
		// skipped.
		GameHelper.ensureCapacity(pages = this.pageLayout.count, menu);
		
		for (int pageID = 0; pageID < pages; pageID++)
		{
			// Icon pages fill host slots from the template element at state entry 14. Folder pages
			// use their own prebuilt body.
			if (GameHelper.isFolder(pageID, this) == false)
			{
				Element menuItem = (Element)GameHelper.nextOrIndexed(14, state);
				Actor iconHolder = new Actor();
				GameHelper.setImage(this.pageLayout.icons[0 + pageID], iconHolder);
				// Centres the icon horizontally in the template. For example, a 100-wide item and
				// a 40-wide icon give x = (100 - 40) / 2 = 30.
				CityFileWriter.placeActor((short)((menuItem.width - iconHolder.width) / 2), iconHolder.y, iconHolder);

				Element lastPageItem;
				// The first icon page reuses the template element itself. Each later one gets a
				// new Element that copies the template's keyCode, anchor and soft-key focus
				// target.
				if (pageChildID == 0)
				{
					lastPageItem = menuItem;
					menuItem.focusTarget = lastPageMenu;
					iconHolder.setParent(menuItem);
				}
				else
				{
					lastPageItem = new Element();
					lastPageItem.setEnabled(true);
					iconHolder.setParent(lastPageItem);

					lastPageItem.keyCode = menuItem.keyCode;
					lastPageItem.focusTarget = lastPageMenu;
					lastPageItem.anchor = menuItem.anchor;
				}

				// The slot takes the icon's position and the template's size, so every icon page
				// is the same size as the template.
				GameHelper.setBounds(iconHolder.x, iconHolder.y, menuItem.width, menuItem.height, lastPageItem);
				
				// draw localized page icon
				Image2 pageIcon = this.pageLayout.icons[this.pageLayout.count + pageID];
				// The localized overlay sits in the second half of icons, at count + pageID. It is
				// offset by iconX/iconY from the main icon's position, and it is skipped when no
				// localized image was loaded.
				if (pageIcon != null)
				{
					Actor imageHolder = new Actor();
					CityFileWriter.placeActor((short)(this.pageLayout.iconX[pageID] + iconHolder.x), (short)(this.pageLayout.iconY[pageID] + iconHolder.y), imageHolder);
	
					GameHelper.setImage(pageIcon, imageHolder);
					imageHolder.setParent(lastPageItem);
	
					GameHelper.fitToImage(imageHolder);
				}
				
				pageChildID++;
				CityFileWriter.setItem(menu, lastPageItem, childMenuID);
				childMenuID++;
			}
			else if (lastPageID < sz && GameHelper.isFolder(pageID, this))
			{
				// The k-th folder encountered uses state entry 15 + k. reset maps folders the same
				// way, so both methods must walk pages in the same order and use the same sz gate.
				Element lastPageBody = (Element)GameHelper.nextOrIndexed(lastPageID + 15, state);
				GameMenu subMenuList = (GameMenu)GameHelper.getChild(0, lastPageBody);

				int subMenuItemCount;
				GameHelper.ensureCapacity(subMenuItemCount = this.pageLayout.itemCounts[pageID], subMenuList);
				
				// The arrow and number sprites are taken from this resource and must be used
				// before releaseRef below.
				Transaction t1 = GameHelper.loadResource(1441836, (short)11, 0, GameHelper.getBufferB());
				ScriptContext resources;
				Message spArrow = (Message)GameHelper.nextOrIndexed(3, resources = t1.context);
				Message fontNumberSprite = (Message)GameHelper.nextOrIndexed(1, resources);

				Element firstItem = GameHelper.getItem(0, subMenuList);
				short offsetX = 0;
				short offsetY = 0;
				short lineWidth = 0;
				short lineHeight = 0;
				
				// subMenuItemCount can shrink inside this loop when rows are removed. The loop
				// bound is reread on each pass.
				for (int childID = 0; childID < subMenuItemCount; childID++)
				{
					Cursor3 cursor;
					Entity labelBox;
					Actor spLabel;
					GameMenu lineBuffer;

					if (childID == 0)
					{
						// Row 0 reuses the container the layout already provides. Its offsets and
						// sizes are stored in offsetX, offsetY, lineWidth and lineHeight for the
						// later rows of the same folder.
						Element listContainer = GameHelper.getItem(0, subMenuList);

						cursor = (Cursor3)GameHelper.getChild(0, listContainer);
						labelBox = (Entity)GameHelper.getChild(1, listContainer);
						
						spLabel = new Actor();
						spLabel.setParent(labelBox);

						// text area right of the label
						Entity textBox = new Entity();
						
						// The text starts after the label, an 8-pixel gap and the marker. The
						// width loses the label's left margin on both sides. For example, a
						// container at x 0 and width 200, a label at x 4 and width 30, and a
						// marker 6 wide give offsetX = 4 + 30 + 8 + 6 = 48 and lineWidth = 200 -
						// 30 - 8 - 8 - 6 = 148.
						offsetX = (short)(labelBox.x + labelBox.width + 8 + GameHelper.getWidth(this.selectionMarker));
						lineWidth = (short)(listContainer.width - labelBox.width - 8 - 2 * (labelBox.x - listContainer.x) - GameHelper.getWidth(this.selectionMarker));
						offsetY = listContainer.y;
						
						GameHelper.setBounds(offsetX, offsetY, lineWidth, lineHeight = listContainer.height, textBox);
						
						lineBuffer = new GameMenu(5);

						CityFileWriter.initScrollMenu(cursor, textBox, 30, 2, 600, lineBuffer);
						CityFileWriter.placeAt(offsetX, offsetY, lineBuffer);
						
						cursor.setParent(lineBuffer);

						// layer menu and label
						labelBox.setParent((Entity)null);

						// Adding lineBuffer before labelBox gives row 0 the same child order as
						// the rows built below, where lineBuffer is also added first. Child 0 and
						// child 1 are read that way later in this method and in reset.
						lineBuffer.setParent(listContainer);
						labelBox.setParent(listContainer);

						CityFileWriter.selectItem(0, false, subMenuList);
						
						GameHelper.attachMarker(listContainer, this.selectionMarker);
					}
					else
					{					
						Element lastPageItem = new Element();
						
						cursor = new Cursor3();
						labelBox = new Entity();
						spLabel = new Actor();
						lineBuffer = new GameMenu(5);
						
						cursor.setParent(lineBuffer);
						lineBuffer.setParent(lastPageItem);
						labelBox.setParent(lastPageItem);
						spLabel.setParent(labelBox);
						
						// Each extra row copies row 0's bounds, anchor and keyCode, so all rows in
						// a folder share one geometry and one key.
						GameHelper.setBounds(firstItem.x, firstItem.y, firstItem.width, firstItem.height, lastPageItem);
						
						lastPageItem.anchor = firstItem.anchor;
						lastPageItem.keyCode = firstItem.keyCode;
						
						// line menu
						lastPageItem.setEnabled(true);
						
						// Child 0 of the new row is lineBuffer, and its first entity child is the
						// cursor created above, so this styles that same cursor.
						Cursor3 childCursor = (Cursor3)GameHelper.getEntityChild(0, (GameMenu)GameHelper.getChild(0, lastPageItem));
						
						// set form from the shared cursor
						Cursor3 baseCursor = this.cursor2;
						GameHelper.setBounds(baseCursor.x, baseCursor.y, baseCursor.width, baseCursor.height, childCursor);
						if (childCursor.alignment != baseCursor.alignment)
						{
							childCursor.alignment = baseCursor.alignment;
							GameHelper.relayout(childCursor);
						}
						childCursor.setFont(baseCursor.font);
						childCursor.maxWidth = baseCursor.width;
						
						// set label size from the first line
						Entity lineLabel = (Entity)GameHelper.getChild(1, lastPageItem);
						Block firstLabel = (Entity)GameHelper.getChild(1, firstItem);
						GameHelper.setBounds(firstLabel.x, firstLabel.y, firstLabel.width, firstLabel.height, lineLabel);
						
						Entity textBox = new Entity();
						// offsetX, offsetY, lineWidth and lineHeight hold the values computed for
						// row 0 of this folder. These rows depend on row 0 having been handled
						// first.
						GameHelper.setBounds(offsetX, offsetY, lineWidth, lineHeight, textBox);
						
						CityFileWriter.initScrollMenu(cursor, textBox, 30, 2, 600, lineBuffer);
						CityFileWriter.placeAt(offsetX, offsetY, lineBuffer);

						// register to the line-menu
						CityFileWriter.setItem(subMenuList, lastPageItem, childID);
					}
					
					Font font = this.pageLayout.itemTexts[pageID][childID];
					// A row with a null or empty text is removed and the count shrinks; past row 0 the
					// folder's later texts, images and links move up with its rows, so the next one is visited.
					if (font != null && GameHelper.lengthUntilZero(font.chars) != 0)
					{								
						// body text
						short textWidth = (short)GameHelper.measureText(font, fontNumberSprite);
						
						cursor.setText(font);
						
						GameHelper.setTextSize(textWidth, cursor.height, cursor);

						// item image
						Image2 cell = this.pageLayout.itemImages[pageID][childID];
						GameHelper.setImage(cell, spLabel);
						
						short cellHeight = cell.height;
		                // Centres the image vertically in the label. For example, a label 40 high
		                // and an image 24 high give y = (40 - 24) / 2 = 8.
		                CityFileWriter.placeActor(spLabel.x, (short)((labelBox.height - cellHeight) / 2), spLabel);

						CityFileWriter.layoutItems(lineBuffer);
					}
					else
					{
						GameHelper.removeItem(subMenuList, childID);
						subMenuItemCount--;
						// row 0 is the layout's own row, which its branch above cannot set up twice
						if (childID > 0)
						{
							PageLayout rows = this.pageLayout;
							// For example, with 4 rows and row 1 empty, the count drops to 3 and 2
							// entries shift down from index 2 to index 1. childID goes back to 0,
							// so the next pass visits the new row 1.
							System.arraycopy(rows.itemTexts[pageID], childID + 1, rows.itemTexts[pageID], childID, subMenuItemCount - childID);
							System.arraycopy(rows.itemImages[pageID], childID + 1, rows.itemImages[pageID], childID, subMenuItemCount - childID);
							System.arraycopy(rows.itemLinks[pageID], childID + 1, rows.itemLinks[pageID], childID, subMenuItemCount - childID);
							rows.itemCounts[pageID] = subMenuItemCount;
							childID--;
						}
					}			
				}

				// Released once per folder, after every row has used the arrow and number sprites.
				GameHelper.releaseRef(t1);

				GameHelper.ensureCapacity(subMenuItemCount, subMenuList);
				// The final count reflects any rows that were removed, and it matches the
				// itemCounts that reset later walks.
				subMenuList.itemCount = subMenuItemCount;
				
				CityFileWriter.resetScroll(subMenuList, 0, 0, 1);
				
				lastPageID++;
								
				// A folder with no rows left takes no host slot.
				if (subMenuItemCount > 0)
				{
					CityFileWriter.setItem(menu, lastPageBody, childMenuID);
					childMenuID++;
				}
			}
		}

		// Only the pages that were actually added are counted, so the host's length is
		// childMenuID, not pageLayout.count.
		menu.itemCount = childMenuID;
		GameHelper.ensureCapacity(childMenuID, menu);
		
		CityFileWriter.resetScroll(lastPageMenu, 0, 0, 1);
		
		// Restores the previously selected index after the rebuild.
		GameHelper.resetMenu(menu, this.selected);
		CityFileWriter.selectItem(this.selected, true, menu);	
	}
		
	public final void reset()
	{
		// The page count and itemCounts are read here before the release block at the end of this
		// method sets them to zero and null.
		int pages = this.pageLayout.count;
		int lastPageID = 0;
		
		ScriptContext state = this.frame.context;
		int sz = (Integer)GameHelper.nextOrIndexed(13, state);
		
		for (int pageID = 0; pageID < pages; pageID++)
		{
			// Uses the same folder-to-entry mapping as runState, so it visits exactly the folder
			// bodies that runState built.
			if (lastPageID < sz && GameHelper.isFolder(pageID, this))
			{
				GameMenu widgetList = (GameMenu)GameHelper.getChild(0, (Element)GameHelper.nextOrIndexed(lastPageID + 15, state));
				int subMenuItemCount = this.pageLayout.itemCounts[pageID];

				for (int pageChildID = 0; pageChildID < subMenuItemCount; pageChildID++)
				{
					Element lastPageBody = GameHelper.getItem(pageChildID, widgetList);
					
					// Child 0 of each row is the line buffer created in runState. The line buffer
					// is emptied before the nodes are detached from it.
					GameMenu menu2 = (GameMenu)GameHelper.getChild(0, lastPageBody);
					menu2.itemCount = 0;
					GameHelper.resetMenu(menu2, CityFileWriter.gameState.currentScreen.defaultMenuMode);
					Block body = GameHelper.getEntityChild(0, menu2);

					// Row 0 belongs to the layout, so its cursor is moved back into the row
					// container, as the layout first held it. Rows created by runState are
					// dismantled completely: label image, label, cursor and line buffer are each
					// detached.
					if (pageChildID == 0)
					{
						body.setParent(lastPageBody);
						menu2.setParent((Entity)null); 
					}
					else
					{
						Entity childBody = (Entity)GameHelper.getChild(1, lastPageBody);
						
						// label body
						((Actor)GameHelper.getEntityChild(0, childBody)).setParent((Entity)null);
						childBody.setParent((Entity)null);

						body.setParent((Entity)null);
						menu2.setParent((Entity)null); 
					}
				}
				
				lastPageID++;
			}
		}
        
		// Undoes the wrapping done in runState. tempRow is emptied, menuBody is moved back under
		// state entry 0, and tempRow is detached.
		this.tempRow.itemCount = 0;
		GameHelper.resetMenu(this.tempRow, CityFileWriter.gameState.currentScreen.defaultMenuMode);
		
		Entity body = (Entity)GameHelper.nextOrIndexed(0, state);
		((Element)GameHelper.nextOrIndexed(11, state)).setParent(body);
		this.tempRow.setParent((Entity)null);

		// When no earlier parent was recorded, the cursor is left where it is, but the reference
		// is still cleared.
		if (focusCursor != null)
		{
			if(this.backRow.previousParent != null){
				focusCursor.setParent(this.backRow.previousParent);
			}
			this.focusCursor = null;
		}
		
		this.backRow.setParent((Entity)null);
		this.backRow.itemCount = 0;
		GameHelper.resetMenu(this.backRow, CityFileWriter.gameState.currentScreen.defaultMenuMode);
		
		// super.reset runs after the widgets are taken apart and before pageLayout is emptied.
		super.reset();


		{
			// release page layout data
			PageLayout layout = this.pageLayout;
			// The six text slices and two icon slices per page match the sizes enter allocates.
			// For example, 4 pages give 24 text slots and 8 icon slots.
			int textCount = layout.count * 6, iconCount = (layout.count << 1);

			for (int i=0; i<textCount; i++)
				layout.texts[i] = null;

			for (int i=0; i<iconCount; i++)
				layout.icons[i] = null;

			// Row arrays are cleared using itemCounts, as runState left it after removing empty
			// rows. itemCounts itself is cleared only after this loop.
			for (int i=0; i<layout.count; i++)
			{
				for (int j=0; j<layout.itemCounts[i]; j++)
					layout.itemImages[i][j] = null;

				for (int j=0; j<layout.itemCounts[i]; j++)
					layout.itemTexts[i][j] = null;

				for (int j=0; j<layout.itemCounts[i]; j++)
					layout.itemLinks[i][j] = null;

				layout.itemImages[i] = null;
				layout.itemTexts[i] = null; 
				layout.itemLinks[i] = null;
			}
			
			layout.modes = null;
			layout.texts = null;
			layout.icons = null;
			
			layout.itemImages = null;
			layout.itemTexts = null;
			layout.itemLinks = null;
			
			layout.itemImages = null;
			layout.iconX = null;
			layout.iconY = null;
			
			layout.itemCounts = null;
			
			// count is zeroed last because the loops above read it.
			layout.count = 0;
		}
	}
		
	public final void enter()
	{
		super.enter();
		final PageLayout pageLayout = this.pageLayout;		
		// The header is parsed before the language is chosen. A negative saved language selects
		// language 0.
		GameHelper.parseHeader(GameHelper.openFile(GameHelper.resolvePath(GameHelper.stringToBytes("hdr"))));

		int language;
		if ((language = GameHelper.getSavedLanguage()) >= 0)
			CityFileWriter.setLang(language);
		else
			CityFileWriter.setLang(0);

		MenuData data;
		
		CityFileWriter.prepare(12);

		data = new MenuData();
		CityFileWriter.readMenuData(GameHelper.openFile(GameHelper.resolvePath(GameHelper.stringToBytes("moregames"))), data);

		GameHelper.parseMenu(data);

		// One page per entry in the menu data. Every pageLayout array below is sized from this
		// count.
		final int pageCount = pageLayout.count = data.entries.length;
		
		// page layout data
		pageLayout.modes = new byte[pageLayout.count];
		// texts holds six slices of pageCount: title, description, instruction, primary action,
		// secondary action, and folder title at 5 × pageCount. For example, with 4 pages, page 1's
		// instruction is at 8 + 1 = 9.
		pageLayout.texts = new Font[pageCount * 6];
		// icons holds the main icons in the first pageCount slots and the localized icons in the
		// next pageCount slots.
		pageLayout.icons = new Image2[pageCount << 1];
				
		pageLayout.iconX = new short[pageCount];
		pageLayout.iconY = new short[pageCount];

		// page content data
		pageLayout.itemCounts = new int[pageCount];
		pageLayout.itemImages = new Image2[pageCount][];
		pageLayout.itemTexts = new Font[pageCount][];
		pageLayout.itemLinks = new Font[pageCount][];
		
		int pageID, pageItemCount;
		
		for (pageID = 0; pageID<pageCount; pageID++)
		{
			// An entry with its top bit set is a folder, and its low 31 bits give the group. For
			// example, 0x80000002 selects group 2. -1 also has the top bit set, so it is excluded
			// here and becomes the log page below.
			if (data.entries[pageID] != -1 && (data.entries[pageID] & 0x80000000) != 0)
			{
				// Folderable icon
				data.groupIndex = (data.entries[pageID] & 0x7FFFFFFF);
				// The groupTexts, groupImages and groupLinks buffers are shared by all folders and
				// indexed by item. Each folder overwrites them, and they are copied into
				// pageLayout before the next page is read.
				for (pageItemCount = 0; pageItemCount < data.groupTextIds[data.groupIndex].length; pageItemCount++)
				{
					// item text
					data.groupTexts[pageItemCount] = GameHelper.lookupText(data.groupTextIds[data.groupIndex][pageItemCount]);

					try {
						data.groupImages[pageItemCount] = new String("mgc" + data.groupNames[data.groupIndex][pageItemCount].toLowerCase() + ".png");
					} catch (Exception e) {}

					// buy link
					data.groupLinks[pageItemCount] = GameHelper.asString(CityFileWriter.readAppProperty(GameHelper.stringToBytes("MG_BUYURI_" + data.groupNames[data.groupIndex][pageItemCount])));
				}

				// Folderable Title
				data.groupTitle = GameHelper.lookupText(data.groupTitleIds[data.groupIndex]);

				data.groupSize = data.groupTextIds[data.groupIndex].length;
				data.mode = 3;
			}
			else
			{
				// A non-negative entry indexes the app tables directly. -1 selects the log page.
				data.appIndex = data.entries[pageID];

				// Main Icon
				if (data.appIndex != -1) 
				{
					try {
						data.iconPath = new String("mgi" + data.appNames[data.appIndex].toLowerCase() + ".png");
					} catch (Exception e) { data.iconPath = null; }

					// Language Area Icon
					byte languageIndex = CityFileWriter.currentLang;
					
					data.localIconPath = null;
					data.localIconX = -1;
					data.localIconY = -1;

					// A localized icon is used only when the current language has a position table
					// and that table's entry for this app is not -1. Otherwise the path stays null
					// and the position stays at -1.
					if (data.localIconXs[languageIndex] != null && data.localIconXs[languageIndex][data.appIndex] != -1)
					{
						try {
							data.localIconPath = new String("mgi" + data.appNames[data.appIndex].toLowerCase() + "_" + CityFileWriter.currentLang + ".png");
							data.localIconX = data.localIconXs[languageIndex][data.appIndex];
							data.localIconY = data.localIconYs[languageIndex][data.appIndex];
						} catch (Exception e) {}          
					}

					// Title
					data.title = GameHelper.lookupText(data.titleIds[data.appIndex]);
					// Desc
					data.description = GameHelper.lookupText(data.descriptionIds[data.appIndex]);
					// To-go instruction
					data.instruction = GameHelper.lookupText(data.instructionIds[data.appIndex]);
				}
				// Log icon
				else
				{
					data.localIconPath = null;
					data.localIconX = -1;
					data.localIconY = -1;

					try {
						// The log page uses the fixed icon name "mgilog.png" and takes its three
						// lines from logTexts 1 to 3.
						data.iconPath = new String("mgi" + "LOG".toLowerCase() + ".png");
					} catch (Exception e) { data.localIconPath = null; data.localIconX = -1; data.localIconY = -1; }

					// First line
					data.title = data.logTexts[1];
					// Second line
					data.description = data.logTexts[2];
					// To go instruction
					data.instruction = data.logTexts[3];

					if (data.variant == 2 && data.secondaryActions[pageID] != null)
					{
						data.secondaryActions[pageID].compareTo("");
					}
				}

				// Icon and log pages both use mode 0. Folders use mode 3, so any non-zero mode is
				// stored as group mode 1.
				data.mode = 0;
			}

			// set into page layout
			if (data.mode == 0)
			{
				// page item metadata
				pageLayout.modes [pageID] = 0; // icon mode

				// level 0
				pageLayout.texts[0 + pageID] = (data.title == null) ? null : GameHelper.stringToBytes(data.title.toString());
				// Description and instruction are stored at offsets pageCount and 2 × pageCount. A
				// null source text is stored as null.
				pageLayout.texts[pageCount + pageID] = (data.description == null) ? null : GameHelper.stringToBytes(data.description.toString());
				pageLayout.texts[(pageCount<<1) + pageID] = (data.instruction == null) ? null : GameHelper.stringToBytes(data.instruction.toString());			

				// An action that is null or reads "NULL" is stored as null. handleEvent then shows
				// no text for that soft key.
				pageLayout.texts[(pageCount * 3) + pageID] =
					(((data.primaryActions[pageID] == null) || (data.primaryActions[pageID].equals("NULL")))) ?
							null : GameHelper.stringToBytes(data.primaryActions[pageID]);

				pageLayout.texts[(pageCount << 2) + pageID] =
					(((data.secondaryActions[pageID] == null) || (data.secondaryActions[pageID].equals("NULL")))) ?
							null : GameHelper.stringToBytes(data.secondaryActions[pageID]);

				// level 1
				pageLayout.icons[0 + pageID] = CityFileWriter.loadImage(data.iconPath);
				// loadImage is given null for pages without a localized icon, and runState draws
				// an overlay only when this slot is non-null.
				pageLayout.icons[pageCount + pageID] = CityFileWriter.loadImage(data.localIconPath);

				pageLayout.iconX[pageID] = data.localIconX;
				pageLayout.iconY[pageID] = data.localIconY;
			}
			else
			{
				// page item metadata
				pageLayout.modes[pageID] = 1; // group mode

				// Folder arrays are sized by groupSize. runState may later shrink itemCounts below
				// that length when it removes empty rows.
				pageLayout.itemImages[pageID] = new Image2[data.groupSize];
				pageLayout.itemTexts[pageID] = new Font[data.groupSize];
				pageLayout.itemLinks[pageID] = new Font[data.groupSize];
				pageLayout.itemCounts[pageID] = data.groupSize;

				int i = pageID;

				for (pageItemCount = 0; pageItemCount < data.groupSize; pageItemCount++)
				{
					pageLayout.itemImages[i][pageItemCount] = CityFileWriter.loadImage(data.groupImages[pageItemCount]);
					pageLayout.itemTexts[i][pageItemCount] = (data.groupTexts[pageItemCount] == null) ?
							null : GameHelper.stringToBytes(data.groupTexts[pageItemCount].toString());

					pageLayout.itemLinks[i][pageItemCount] = 
						(((data.groupLinks[pageItemCount] == null) || (data.groupLinks[pageItemCount].equals("NULL")))) ?
								null : GameHelper.stringToBytes(data.groupLinks[pageItemCount]);
				}

				// The folder title goes into the sixth slice. handleEvent shows it in the title
				// cursor when the folder opens.
				pageLayout.texts[(pageCount*5) + pageID] =
					(data.groupTitle == null) ? null:GameHelper.stringToBytes(data.groupTitle.toString());
			}
		}

		GameHelper.finishLoading();
	}
	
	public final boolean handleKey(int dw)
	{
		// The scrollable of the current screen's skin holds the shared soft-key text buffers and
		// flags.
		final Scrollable scroll = ((GameMenu)CityFileWriter.gameState.currentScreen).skin.scrollable;
		
		ScriptContext state = this.frame.context;
		// Entries 6 and 7 are the left and right soft-key items. handleEvent gives them key codes
		// -35 and -36, or 0 when a key is absent.
		Element elem = (Element)GameHelper.nextOrIndexed(6, state), elem2 = (Element)GameHelper.nextOrIndexed(7, state);

		int selectionIndex = this.host.selectedIndex;
		// The selected host index is also used as the page index in pageLayout.
		boolean defHandler = false, isDeep = GameHelper.isFolder(selectionIndex, this);
		Element subMenuContainer = null;
		GameMenu deepMenu = null;
		int subMenuSelectionIndex = 0;
		
		if (isDeep)
		{
			deepMenu = (GameMenu)GameHelper.getChild(0, GameHelper.getItem(selectionIndex, this.host));
			subMenuSelectionIndex = deepMenu.selectedIndex;
			subMenuContainer = GameHelper.getItem(subMenuSelectionIndex, deepMenu);
		}
		
		// The dw != 0 check keeps a key of 0 from matching a soft-key item whose keyCode was left
		// at 0. Key -52 is also accepted. The key that is forwarded is the selected soft-key
		// item's own code.
		if (isDeep == false && dw != 0 && (dw == -52 || dw == elem.keyCode || dw == elem2.keyCode)) // selected ICON mode!
		{
			GameMenu mainMenuList;

			mainMenuList = (GameMenu)GameHelper.nextOrIndexed(5, state);	
			
			if (mainMenuList.itemCount > 0)
			{
				// Skipped when the soft-key list is empty, and handleKey then returns false.
				defHandler = super.handleKey(GameHelper.getItem(mainMenuList.selectedIndex, mainMenuList).keyCode);
			}
		}
		else if (isDeep && dw != 0 && (dw == -52 || dw == subMenuContainer.keyCode))
		{
			// soft key text of the selected folder item
			Font pageFormat = this.pageLayout.itemLinks[selectionIndex][subMenuSelectionIndex];

			// The left text is filled from the selected row's link so that computeKey can work out
			// the row's key. The flag is cleared afterwards, so the shared scrollable does not
			// keep this text.
			scroll.hasLeftText = (pageFormat != null);
			if (pageFormat != null)
				GameHelper.copyToBuffer(CityFileWriter.resolveText(pageFormat), scroll.leftText);
			
			subMenuContainer.keyCode = (short)scroll.computeKey();
			
			scroll.hasLeftText = false;

			// The computed code is stored on the row even when nothing is forwarded.
			if (deepMenu.itemCount > 0)
				defHandler = super.handleKey(subMenuContainer.keyCode);
		}
		else
		{
			// Other keys, and any key when there is no soft-key match, go to the default handler.
			defHandler = super.handleKey(dw);
		}
		
		return defHandler;
	}

	public final boolean handleEvent(Block focus, int evt, int paramID)
	{
		int selectionIndex;
		
		// The default handler runs first, and its result is returned unless a later case replaces
		// it.
		boolean result = super.handleEvent(focus, evt, paramID);
		
		switch (evt)
		{
			// Only paramID 1 with focus on the selected host item rebuilds the page content.
			case -127:
			{
				// The focus cursor is restored on every such event unless focus is on backRow.
				if (this.focusCursor != null && focus != this.backRow)
					GameHelper.restoreFocusCursor(this);

				if (paramID == 1 && (selectionIndex = this.host.selectedIndex) != -1 && focus == GameHelper.getItem(selectionIndex, this.host))
				{
					if (GameHelper.isFolder(selectionIndex, this))
					{
						// disable paging to enable focus cursor
						GameHelper.setPaging(false, this);
						
						ScriptContext state = this.frame.context;

						CityFileWriter.focusItem(this.host, selectionIndex);
						
						Element rowBody = GameHelper.getItem(selectionIndex, this.host);
						GameMenu menu3 = (GameMenu)GameHelper.getChild(0, rowBody);
						Entity header = menu3.header;
						short subX = GameHelper.getEntityChild(1, menu3).height;
						// The header is as wide as the folder menu and as high as the menu minus
						// the row label's height and 15 pixels. For example, a menu 120 high with
						// a 30-high label gives 120 - 30 - 15 = 75.
						GameHelper.setSize(menu3.width, (short)(menu3.height - subX - 15), header);

						Element childBody = GameHelper.getItem(0, menu3);
						childBody.invalidate();
						
						// Focus on the folder slot is passed to its first row, which is also
						// selected and marked before the event is forwarded to it.
						rowBody.focusTarget = childBody;

						CityFileWriter.selectItem(0, true, menu3);

						GameHelper.attachMarker(childBody, this.selectionMarker);
						GameHelper.forwardEvent(this, childBody, evt, paramID);

						Cursor3 titleCursor = (Cursor3)GameHelper.nextOrIndexed(8, state);
						// The folder title is read from the sixth slice of texts.
						titleCursor.setText(this.pageLayout.texts[this.pageLayout.count * 5 + selectionIndex]);

						GameHelper.expandMenu(menu3);
					}
					else
					{
						// Icon pages turn paging back on, which folders turned off, and show the
						// page's title, instruction and description.
						GameHelper.setPaging(true, this);
							
						ScriptContext state = this.frame.context;
						Cursor3 formCursor;
						
						CityFileWriter.focusItem(this.host, selectionIndex);
						
						// copy texts into the form
						formCursor = (Cursor3)GameHelper.getChild(0, (Element)GameHelper.nextOrIndexed(11, state));
						formCursor.setText(this.pageLayout.texts[0 + selectionIndex]);

						formCursor = (Cursor3)GameHelper.nextOrIndexed(10, state);
						formCursor.setText(this.pageLayout.texts[(this.pageLayout.count << 1) + selectionIndex]);

						// purge current cell
						this.tempRow.itemCount = 0;
						// tempRow is emptied and its scroll is reset, so that the text scroller
						// starts from the top for the new page.
						GameHelper.resetMenu(this.tempRow, CityFileWriter.gameState.currentScreen.defaultMenuMode);
						this.tempRow.scrollOffset = 0;
													
						CityFileWriter.layoutItems(this.tempRow);
						
						if (this.tempRow.dirty) GameHelper.refreshMenu(this.tempRow);
						
						formCursor = (Cursor3)GameHelper.nextOrIndexed(12, state);
						formCursor.setText(this.pageLayout.texts[this.pageLayout.count + selectionIndex]);
													
						GameMenu menu = (GameMenu)GameHelper.nextOrIndexed(5, state);
						Element body = (Element)GameHelper.nextOrIndexed(6, state); 
						Element rowBody = (Element)GameHelper.nextOrIndexed(7, state);
						
						formCursor = (Cursor3)GameHelper.nextOrIndexed(8, state);
						// The title cursor receives the fixed text at state entry 9. Only folders
						// put their own title there.
						formCursor.setText((Font)GameHelper.nextOrIndexed(9, state));
						
						Scrollable spacer = ((GameMenu)CityFileWriter.gameState.currentScreen).skin.scrollable;

						// Hidden soft-key items are removed from slot 0. When both items are
						// hidden, two removals at slot 0 take out both.
						if (body.hidden)
							GameHelper.removeItem(menu, 0);

						if (rowBody.hidden)
							GameHelper.removeItem(menu, 0);
													
						// left soft key
						Font formRefLayer = this.pageLayout.texts[this.pageLayout.count * 3 + selectionIndex];

						// The left key gets code -35 only when the scrollable's mode is non-zero,
						// canScroll passes and there is left text. Otherwise its code is 0.
						spacer.hasLeftText = (formRefLayer != null);
						if (formRefLayer != null)
							GameHelper.copyToBuffer(CityFileWriter.resolveText(formRefLayer), spacer.leftText);
						
						short result3 = 0;
						
						if (spacer.mode != 0 && CityFileWriter.canScroll(spacer) && spacer.hasLeftText)
						{
							CityFileWriter.registerSoftKey();
							result3 = -35;
						} 
						
						body.keyCode = result3;
						
						spacer.hasLeftText = false;
						
						// dw is 1 when the left key takes slot 0, so the right key goes to slot 1.
						// Otherwise the right key goes to slot 0.
						int dw = 0;
						if (result3 != 0)
						{
							dw = 1;
							CityFileWriter.setItem(menu, body, 0);
						}
													
						// right soft key
						Font gridFormatLayer = this.pageLayout.texts[(this.pageLayout.count << 2) + selectionIndex];

						spacer.hasRightText = (gridFormatLayer != null);
						if (gridFormatLayer != null)
							GameHelper.copyToBuffer(CityFileWriter.resolveText(gridFormatLayer), spacer.rightText);
						
						result3 = 0;
						
						// The right key gets -36 when it has text and can scroll, 0 in mode 2, and
						// -30 in other non-zero modes. Mode 0 also gives 0. For example, in mode 1
						// with no right text, the code is -30.
						if (spacer.mode != 0)
						{
							if (CityFileWriter.canScroll(spacer) && spacer.hasRightText)
							{
								CityFileWriter.registerSoftKey();
								result3 = -36;
							}
							else if (spacer.mode == 2)
								result3 = 0;
							else
								result3 = -30;
						}

						// hasRightText is cleared after use, like hasLeftText, so later screens do
						// not see this page's text.
						rowBody.keyCode = result3;

						spacer.hasRightText = false;
						
						if (result3 != 0) CityFileWriter.setItem(menu, rowBody, dw);

						// restore cursor
						if (this.backRow != null) GameHelper.restoreFocusCursor(this);
						
						// With at least one soft key, the first is selected, the toggle state of
						// the first and second items is set, and the marker and indicator are
						// shown. With none, both are hidden.
						if (menu.itemCount > 0)
						{
							CityFileWriter.selectItem(0, false, menu);
							CityFileWriter.setToggleState(true, false, true, GameHelper.getItem(0, menu));

							if (menu.itemCount > 1) CityFileWriter.setToggleState(false, false, true, GameHelper.getItem(1, menu));
							
							GameHelper.layoutMenu(menu);
							
							// line selection
							GameHelper.attachMarker(GameHelper.getItem(0, menu), this.selectionMarker); 

							CityFileWriter.setNodeEnabled(true, this.selectionMarker);
							CityFileWriter.setNodeEnabled(true, this.scrollIndicator);
						}
						else
						{
							CityFileWriter.setNodeEnabled(false, this.selectionMarker);
							CityFileWriter.setNodeEnabled(false, this.scrollIndicator);
						}
					}
				}
				
				break ;
			}
			// Another paramID-1 event on a selected folder closes the folder and reports the event
			// as handled.
			case -105:
			{
				if (paramID == 1 && (selectionIndex = this.host.selectedIndex) != -1 && GameHelper.isFolder(selectionIndex, this))
				{
					GameHelper.closeFolder(selectionIndex, this);
					result = true;
				}
				break ;
			}
		}
		
		return result;
	}
	
	public final void refresh()
	{
		super.refresh();
		
		int index = this.host.selectedIndex;
		// Closes an open folder on refresh. Otherwise the scroll indicator is shown only when the
		// soft-key list has items.
		if (GameHelper.isFolder(index, this))
			GameHelper.closeFolder(index, this);
		else
		{
			GameMenu menu = ((GameMenu)GameHelper.nextOrIndexed(5, this.frame.context));
			CityFileWriter.setNodeEnabled((menu.itemCount > 0), this.scrollIndicator);
		}			
	}

	// Read by ActionProcessor.layoutHeader (no caller in this program yet): the layout the header
	// is built from (entry 7 the header panel, entry 5 the card set), the font whose margin spaces
	// the title, and the marquee the title label scrolls in. Like selectionMarker, nothing here
	// loads them yet.
	public Cell layout;
	public Message font;
	public GameMenu titleContainer;

	// Read by ActionProcessor.refreshCell (no caller in this program yet): the page list whose
	// slot index holds the page's item menu, the catalogue whose cells[page][item] are the
	// items' links, and the command whose flag tells whether the selected item can be used.
	// Like layout above, nothing loads them yet.
	public GameMenu list;
	public PageLayout board;
	public SaveFile save;
}
