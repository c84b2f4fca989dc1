package unnamed;

/**
 * A text label: a byte string drawn with a glyph font (Message). With a wrap width (maxWidth, and
 * measured set) the text is broken into lines by CityFileWriter.layoutLines, which fills breaks
 * (start in the low, end in the high 16 bits), widths and lineCount; otherwise it is one line.
 * alignment: 0 left, 1 centred, 2 right within the label's width. It is a Container (with no
 * children) so that the screens that hold titles as containers reach its text.
 */
public class Label extends Container {
	public int length;
	public Message font;
	/** The font under the name some helpers read; always the same object as font. */
	public Message message;
	public boolean measured;
	public short lineCount;
	public short[] widths;
	/** widths under GameScreen's name: the same array after every relayout. */
	public short[] textWidths;
	public int[] breaks;
	public short wrapWidth;
	public short maxWidth;
	public byte alignment;
	/**
	 * A number the label shows: writing it (ActionProcessor's value labels) has the label show
	 * it as decimal text from its next update on; Short.MIN_VALUE shows the text as it is.
	 */
	public short value = Short.MIN_VALUE;
	private short shownValue = Short.MIN_VALUE;
	/** The same request as an int, under the name the zone code writes (Rect.label.number). */
	public int number = Integer.MIN_VALUE;
	private int takenNumber = Integer.MIN_VALUE;
	/** The width the lines were last broken for (a new width breaks them again). */
	private short laidOutWidth = -1;
	/** A sprite sheet drawn behind the text (frame 0 over the label's bounds), or null. */
	public Sheet sheet;

	/**
	 * Stream layout after the node fields: the text (type 35), the font (type 43), the alignment
	 * byte and the wrap width (0 = one line).
	 */
	public void load(ScriptContext context) {
		// A label has no children: the node fields are followed by its own.
		this.loadNode(context);
		// The reads must follow the stream order: text, font, alignment byte, then wrap width.
		this.text = (Font) CityFileWriter.readValue((byte) 35, true, context);
		this.setFontValue((Message) CityFileWriter.readValue((byte) 43, true, context));
		this.alignment = CityFileWriter.readByte(context.input);
		this.maxWidth = CityFileWriter.readVarShort(context);
		// A wrap width of 0 leaves measured false, so the text stays on one line.
		this.measured = this.maxWidth != 0;
		// Laid out only once both the text and the font are in.
		this.relayout();
	}

	private void setFontValue(Message font) {
		this.font = font;
		// Every font change goes through here, so font and message never differ.
		this.message = font;
	}

	/**
	 * Recounts the text, breaks it into lines and marks the label for redrawing.
	 */
	public void relayout() {
		// Recorded first, so a recalculate at this width does not break the lines again.
		this.laidOutWidth = this.width;
		this.length = this.text == null ? 0 : Font.length(this.text.bytes);
		// Cleared so that a label that gets no breaks draws its whole text as one line.
		this.breaks = null;
		this.breakLines();
		this.textWidths = this.widths;
		this.invalidate();
	}

	/**
	 * After a change of the bounds (ActionProcessor.setSize/setTextSize): a new width breaks the
	 * text into lines again.
	 */
	public void recalculate() {
		super.recalculate();
		if (this.width != this.laidOutWidth) {
			this.relayout();
		}
	}

	/**
	 * Breaks the text into lines with CityFileWriter.layoutLines, which works on the loaded text
	 * label (Cursor3). Other labels (built in code, as GameScreen's) are laid out through a
	 * scratch Cursor3 holding their text, font and wrap settings; the lines, widths and the size
	 * the layout gives are copied back.
	 */
	private void breakLines() {
		if (this instanceof Cursor3) {
			CityFileWriter.layoutLines((Cursor3) this);
			return;
		}
		// A new scratch each time; only the layout results and a changed size are copied back.
		Cursor3 scratch = new Cursor3();
		scratch.text = this.text;
		scratch.length = this.length;
		scratch.font = this.font;
		scratch.message = this.message;
		scratch.measured = this.measured;
		scratch.maxWidth = this.maxWidth;
		scratch.alignment = this.alignment;
		scratch.width = this.width;
		scratch.height = this.height;
		CityFileWriter.layoutLines(scratch);
		this.length = scratch.length;
		this.lineCount = scratch.lineCount;
		this.widths = scratch.widths;
		this.breaks = scratch.breaks;
		this.wrapWidth = scratch.wrapWidth;
		if (scratch.width != this.width || scratch.height != this.height) {
			ActionProcessor.setSize(scratch.width, scratch.height, this);
		}
	}

	public void setText(Font text) {
		this.text = text;
		this.relayout();
	}

	/**
	 * A plain byte string (not a Font) is copied into one first.
	 */
	public void setText(ByteText text) {
		// A Font is used as it is; any other byte string is wrapped in a new Font.
		this.setText(text instanceof Font ? (Font) text : new Font(text));
	}

	public void set(Font text) {
		this.setText(text);
	}

	public void setFont(Message font) {
		this.setFontValue(font);
		this.relayout();
	}

	/**
	 * With a byte string instead of a glyph font (SettingsScreen's decoder label): the string is
	 * the text to show.
	 */
	public void setFont(Font text) {
		// This overload takes the argument as the text, unlike setFont(Message), which changes the
		// font.
		this.setText(text);
	}

	/**
	 * Takes the text style (glyph font) of the node it is shown in (CityFileWriter.drawPanel
	 * binds the panel's labels to the picture's message): as setFont.
	 */
	public void bindTo(Message style) {
		this.setFont(style);
	}

	public void setMessage(Message font) {
		this.setFont(font);
	}

	public void setImage(Message image) {
		this.setFont(image);
	}

	public void update(int time, int delta) {
		super.update(time, delta);
		// A changed number overrides value and is cut to a short: 70000 shows as 4464.
		if (this.number != this.takenNumber) {
			this.takenNumber = this.number;
			if (this.number != Integer.MIN_VALUE) {
				this.value = (short) this.number;
			}
		}
		if (this.value != this.shownValue) {
			this.shownValue = this.value;
			if (this.value != Short.MIN_VALUE) {
				// Text is rebuilt only when the value changes; a change back to Short.MIN_VALUE
				// keeps the current text.
				this.setText(new Font(this.value));
			}
		}
	}

	public void draw(PolyData g) {
		if (this.sheet != null && this.visible) {
			// The sheet goes first so the node and the text are drawn over it.
			CityFileWriter.drawSprite(0, g, this.x, this.y, this.width, this.height, this.flipX, false, this.sheet);
		}
		super.draw(g);
		if (this.text == null || this.font == null || this.length == 0) {
			return;
		}
		int lines = this.breaks == null ? 1 : this.lineCount;
		if (lines <= 0) {
			return;
		}
		// Lines share the height evenly: 30 pixels over 3 lines gives 10 each.
		int lineHeight = this.height / lines;
		for (int i = 0; i < lines; i++) {
			int start = 0;
			int count = this.length;
			if (this.breaks != null) {
				// Start in the low 16 bits, end in the high: 0x000C0005 draws 7 bytes from index
				// 5.
				start = this.breaks[i] & 0xFFFF;
				count = (this.breaks[i] >>> 16) - start;
			}
			// A line without a width counts as 0 wide.
			int lineWidth = this.widths != null && i < this.widths.length ? this.widths[i] : 0;
			int lx = this.x;
			if (this.alignment == 1) {
				lx += (this.width - lineWidth) / 2;
			} else if (this.alignment == 2) {
				lx += this.width - lineWidth;
			}
			CityFileWriter.drawText(g, this.text, (short) lx, (short) (this.y + i * lineHeight), start, count, this.font);
		}
	}

	// called as screen.label.setTarget(screen.target) from CityFileWriter.loadPair: the node the
	// label belongs to (Block.target).
	public void setTarget(Block target) {
		this.target = target;
	}
}
