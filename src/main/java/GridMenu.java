/*
 * Draws a scrollable grid of text items or images inside a frame and moves a selection through it
 * in response to keys. A constructor sets the layout through initLayout, then refresh makes the
 * menu the static focused one and active. paintGrid draws only active menus, and only the focused
 * one shows the image highlight. handleKey changes selectedIndex and scrollRow and reports actions
 * and edge hits to the static listener, which all menus share. When animated is set, tick slides
 * the grid upward a few pixels per call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridMenu {
	public int offsetY;
	public int offsetX;
	public int cellWidth;
	public int cellHeight;
	public int columns;
	/**
	 * Number of rows drawn at once; scrollRow is the first of them.
	 */
	public int visibleRows;
	public int itemCount;
	/**
	 * Pixels added to marqueeTick on each tick call while animated is set.
	 */
	public int scrollStep = 2;
	/**
	 * A value of 1 centers each text item across the whole grid width; any other value left-aligns
	 * it.
	 */
	public byte textAlign;
	int textColor = 0;
	public String[] titleLines = null;
	public String[] labels;
	public String[] items;
	public Image[] images;
	/**
	 * When true, moving left or right past a row edge keeps the selection and sends event -1 or -2
	 * to the listener. When false, moving past either end of the list jumps to the other end.
	 */
	boolean wrapAround;
	public boolean enabled = true;
	public boolean showFrame = true;
	public boolean animated;
	public static CursorListener listener;
	boolean pulseHighlight;	
	boolean autoCenter = true;
	boolean active;
	/**
	 * Index into items or images, counted row by row; it can point into an empty slot when the
	 * last row is only partly filled.
	 */
	int selectedIndex = -1;
	int scrollRow;
	/**
	 * Total rows, rounded up, including a partly filled last row.
	 */
	int rowCount;
	int animTick;
	int marqueeOffset;
	/**
	 * Pixel offset, from 0 up to just below cellHeight, by which every cell is drawn higher while
	 * the grid slides to the next row.
	 */
	int marqueeTick;
	/**
	 * Optional per-row cell positions and sizes. When cellXs is set, images and highlights use
	 * these arrays, indexed by row, instead of the regular grid.
	 */
	int[] cellXs;
	int[] cellYs;
	int[] cellHeights;
	int[] cellWidths;	
	/**
	 * The menu most recently passed to refresh.
	 */
	static GridMenu focused;
	public GridMenu(String title, String[] items, int x, int y, int rows, int columns, int cellWidth) {
		this.items = items;
		int n = 0;
		if (this.items != null) {
			n = this.items.length;
		}
		// initLayout resets cellWidth to 35, so the given width must be stored after it and before
		// the title is wrapped, because getWidth reads it.
		this.initLayout(n, x, y, rows, columns);
		this.cellWidth = cellWidth;
		if (title != null) {
			this.titleLines = MainCanvas.wrapText(title, this.getWidth() - 16);
		}
		this.resetSelection();
		this.refresh();
	}
	
	/**
	 * The images array must not be null. This constructor neither selects an item nor activates
	 * the menu, so paintGrid draws nothing until setActive(true) or refresh is called.
	 */
	public GridMenu(Image[] img, int x, int y, int rows, int columns) {
		this.images = img;
		this.initLayout(this.images.length, x, y, rows, columns);
	}
	
	public void centerHorizontally() {
		// Centers within a 128-pixel width; for example 3 columns of 35 give 3*35+8 = 113 and
		// offsetX = (128-113)/2 = 7.
		this.offsetX = (128 - this.getWidth()) / 2;
	}
	
	public void centerVertically() {
		// For example 2 visible rows and one title line give 19*2+14+16 = 68, so offsetY =
		// (116-68)/2 = 24.
		this.offsetY = (116 - this.getHeight()) / 2;
	}
	
	public int getWidth() {
		return this.cellWidth * this.columns + 8;
	}
	
	public int getHeight() {
		int h = 0;
		if (this.titleLines != null) {
			h = 14 * this.titleLines.length;
		}
		return this.cellHeight * this.visibleRows + h + 16;
	}
	
	private void initLayout(int itemCount, int x, int y, int rows, int columns) {
		this.offsetX = x;
		this.offsetY = y;
		this.visibleRows = rows;
		this.columns = columns;
		this.cellWidth = 35;
		this.cellHeight = 19;
		this.itemCount = itemCount;
		// rowCount is itemCount divided by columns, rounded up: 7 items in 3 columns give 7/3 = 2,
		// and since 2*3 < 7 it becomes 3.
		this.rowCount = itemCount / this.columns;
		if (this.rowCount * this.columns < itemCount) {
			++this.rowCount;
		}
	}
	
	public void resetSelection() {
		this.scrollRow = 0;
		this.selectedIndex = 0;
	}
	
	/**
	 * Event 0 is sent for an action key on a valid item, -1 for the left edge and -2 for the right
	 * edge; nothing is sent while no listener is set.
	 */
	protected final void notifyListener(final int event, final int index) {
		if (GridMenu.listener != null) {
			GridMenu.listener.onMenuAction(this, event, index);
		}
	}
	
	public void refresh() {
		GridMenu.focused = this;
		this.setActive(true);
	}
	
	public void setActive(boolean visible) {
		if (this.autoCenter) {
			this.centerHorizontally();
		}
		this.active = visible;
	}
	
	public void paintGrid(Graphics g) {
		if (!this.active) {
			return;
		}
		// animTick drives the pulsing highlight; it grows by 70 on each paint and restarts at 0
		// once above 10000.
		this.animTick += 70;
        if( animTick > 10000 )
            animTick = 0;
		int titleHeight = 0;
		if (this.titleLines == null) {
			titleHeight = 0;
		}
		else {
			titleHeight = this.titleLines.length * 14 + 2;
		}
		if (this.showFrame) {
			// The frame is 2 pixels shorter when there are no rows, no columns or no items.
			int framePadding = 8;
			if (this.visibleRows == 0 || this.columns == 0 || this.items == null) {
				framePadding = 6;
			}
			// The frame's position and height depend on the game screen state; in any state other
			// than 28 or 19 the frame starts 46 pixels above offsetY.
			if (MainMidlet.gameScreen.gameState == 28) {
				MainMidlet.gameScreen.drawFrame(g, this.offsetX - 1, this.offsetY - 1, this.cellWidth * this.columns + 10, this.cellHeight * this.visibleRows + framePadding + titleHeight - 2);
			} 
            else if (MainMidlet.gameScreen.gameState == 19) {
				MainMidlet.gameScreen.drawFrame(g, this.offsetX - 1, this.offsetY - 1, this.cellWidth * this.columns + 10, this.cellHeight * this.visibleRows + framePadding + titleHeight + 3);
			} 
            else {
				MainMidlet.gameScreen.drawFrame(g, this.offsetX - 1, this.offsetY - 1 - 46, this.cellWidth * this.columns + 10, this.cellHeight * this.visibleRows + framePadding + titleHeight - 2);
			}
		}
		if (this.titleLines != null) {
			g.setColor(16777215);
			for (int i = 0; i < this.titleLines.length; ++i) {
				// Anchor 20 is Graphics.TOP | Graphics.LEFT; title lines are spaced 13 pixels
				// apart.
				g.drawString(this.titleLines[i], this.offsetX + 8, this.offsetY + i * 13 + 5, 20);
			}
		}
		if (this.animated) {
			// In animated mode drawing is clipped to the inside of the frame, so rows sliding up
			// are cut off at the border; the clip is reset at the end of the method.
			g.setClip(this.offsetX + 3, this.offsetY + 3, this.getWidth() - 6, this.getHeight() - 6);
		}
		int cellPadding = 0;
		// Only the visible window of rows is drawn, with index = row * columns + col, so with 3
		// columns row 2, column 1 is item 7. Slots past the end of items or images are skipped.
		for (int row = this.scrollRow; row < this.scrollRow + this.visibleRows; ++row) {
			for (int col = 0; col < this.columns; ++col) {
				int cellX = this.offsetX + this.cellWidth * col + cellPadding;
				int cellY = this.offsetY + this.cellHeight * (row - this.scrollRow) + cellPadding;
				final int index = row * this.columns + col;
				if (this.images != null && index < this.images.length) {
					if (this.cellXs == null) {
						if (this.images[index] != null) {
							// Each image is centered in its cell, pushed down below the title and
							// raised by marqueeTick.
							MainCanvas.drawImageSafe(g, this.images[index], cellX + cellPadding + 5 + (this.cellWidth - this.images[index].getWidth() - 1) / 2, cellY + titleHeight - this.marqueeTick + 5 + (this.cellHeight - this.images[index].getHeight() - 1) / 2);
						}		
                        if (this.selectedIndex == index && GridMenu.focused == this) {
							if (this.pulseHighlight) {
								// The pulse uses the same value, animTick modulo 255, for red and
								// green, so the highlight fades between black and yellow.
								g.setColor(this.animTick % 255, this.animTick % 255, 0);
							}
							else {
								g.setColor(16776960);
							}							
							g.drawRoundRect(cellX + cellPadding + 4, cellY + titleHeight - this.marqueeTick + 5, this.cellWidth - 1, this.cellHeight - 2, 5, 5);
						}
					}
					else {
						if (this.images[index] != null) {
							// The custom layout arrays are read by row, so every column in a row
							// uses that row's position and size.
							MainCanvas.drawImageSafe(g, this.images[index], this.cellXs[row] + (this.cellWidths[row] - this.images[index].getWidth() - 1) / 2 + 1, this.cellYs[row] + (this.cellHeights[row] - this.images[index].getHeight()) / 2 + 1);
						}
						if (this.selectedIndex == index && GridMenu.focused == this) {
							if (this.pulseHighlight) {
								g.setColor(this.animTick % 255, this.animTick % 255, 0);
								// In pulse mode an extra rectangle is drawn one pixel outside the
								// cell.
								g.drawRoundRect(this.cellXs[row] - 1, this.cellYs[row] - 1, this.cellWidths[row] + 2, this.cellHeights[row] + 2, 3, 3);
							}
							else {
								g.setColor(16776960);
							}							
							g.drawRoundRect(this.cellXs[row], this.cellYs[row], this.cellWidths[row], this.cellHeights[row], 3, 3);
						}
					}
				}
				if (this.items != null) {
					int textOffset = 0;
					if (this.animated) {
						g.setColor(0);
					}
                    else
                        g.setColor( 10059776 );
					if (this.textAlign == 1 && index < this.items.length) {
						// Centered text example: for a 105-pixel grid and a 45-pixel string,
						// textOffset = (105-45)/2-5 = 25, so the text starts at cellX + 35.
						textOffset = (this.cellWidth * this.columns - ScaledCanvas.font.stringWidth(this.items[index])) / 2 - 5;
					}
					// The selected item is drawn red and the others in textColor; a disabled menu
					// draws all text white, which overrides both.
					if (this.selectedIndex == index) {
						g.setColor(16711680);
					}
					else {
						g.setColor(this.textColor);
					}
					
					if (!this.enabled) {
						g.setColor(16777215);
					}
					if (this.textAlign == 1 && index < this.items.length) {
						textOffset = (this.cellWidth * this.columns - ScaledCanvas.font.stringWidth(this.items[index])) / 2 - 5;
					}
					if (index < this.items.length) {
						// Text sits 3 pixels below the cell top (after the title) in state 28, and
						// 40 pixels above it in any other state.
						if (MainMidlet.gameScreen.gameState == 28) {
							g.drawString(this.items[index], cellX + cellPadding + textOffset + 10, cellY + titleHeight - marqueeTick + 3, 20);
						}
						else {
							g.drawString(this.items[index], cellX + cellPadding + textOffset + 10, cellY + titleHeight - marqueeTick - 40, 20);
						}
					}
				} 
                // If labels is set, the selected index's label is drawn 16 pixels above its cell,
                // whichever menu has focus.
                if (this.selectedIndex == row * this.columns + col && this.labels != null) {
					MainMidlet.gameScreen.drawOutlinedString(g, this.labels[row * this.columns + col], cellX, cellY + titleHeight - 16, 0, 16777215);
				}
			}
		}
		// Restores the full 128 by 116 clip for later drawing.
		g.setClip(0, 0, 128, 116);
	}
	
	public int getSelectedIndex() {
		// Returns -1 when the menu has no items or the selection lies in an empty slot, e.g. index
		// 8 with 7 items.
		if (this.itemCount > 0 && this.selectedIndex < this.itemCount) {
			return this.selectedIndex;
		}
		return -1;
	}
	
	public void handleKey(int keyCode) 
    {
		// keyCode is made positive and then matched against both numeric key codes and game action
		// constants.
		keyCode = Math.abs(keyCode);
		if (!this.enabled) {
			return;
		}
		// The action event is sent before the switch, so the same key can also move the selection
		// if it matches a direction.
		if (MainCanvas.isActionKey(keyCode) && (this.getSelectedIndex() >= 0 && this.getSelectedIndex() < this.itemCount)) {
			this.notifyListener(0, this.getSelectedIndex());
		}
		switch (keyCode) {
            case Canvas.KEY_NUM4:
            case Canvas.LEFT:
            {
			    if (this.columns > 1) {
				    // With wrapAround, pressing left on item 0 reports -1 and leaves the selection
				    // unchanged.
				    if (this.selectedIndex == 0 && this.wrapAround) {
    					this.notifyListener(-1, 0);
				    }
				    if (this.selectedIndex >= 1) {
					    --this.selectedIndex;
					    // A step back into the previous row's last column, e.g. from 3 to 2 with 3
					    // columns, is undone and reported as a left-edge hit.
					    if (this.wrapAround && this.selectedIndex % this.columns == this.columns - 1) {
						    ++this.selectedIndex;
						    this.notifyListener(-1, 0);
					    }
				    }
                    else if (!this.wrapAround) {
					    // Without wrapAround, left on item 0 jumps to the last item and scrolls to
					    // the final window, e.g. scrollRow = 5 - 3 = 2 for 5 rows with 3 visible.
					    this.selectedIndex = this.itemCount - 1;
					    this.scrollRow = Math.max(0, this.rowCount - this.visibleRows);
				    }
			    }
                break;
            }
            case Canvas.KEY_NUM6:
            case Canvas.RIGHT:
            {
                if (this.columns > 1) {
                    // The bound counts the empty slots of a partial last row, so the selection can
                    // reach them.
                    if (this.selectedIndex < this.rowCount * this.columns - 1) {
                        ++this.selectedIndex;
                        // A step into column 0 of the next row is undone and reported as a
                        // right-edge hit.
                        if (this.wrapAround && this.selectedIndex % this.columns == 0) {
                            --this.selectedIndex;
                            this.notifyListener(-2, 0);
                        }
                    }
		            else if (!this.wrapAround) {
					    this.selectedIndex = 0;
					    this.scrollRow = 0;
				    }
		        }
                break;
            }
            case Canvas.KEY_NUM2:
            case Canvas.UP:
            {
                if (this.rowCount > 1) {
			        // The window scrolls up before the selection moves, when the selected row is
			        // in the upper half of the window. For example, with 4 visible rows, scrollRow
			        // 2 and selected row 3, 3-2 = 1 <= 2, so scrollRow becomes 1.
			        if (this.scrollRow > 0 && this.selectedIndex / this.columns - this.scrollRow <= this.visibleRows / 2) {
				        --this.scrollRow;
			        }
			        if (this.selectedIndex >= this.columns) {
				        this.selectedIndex -= this.columns;
			        }
                    else if (!this.wrapAround) {
					    this.selectedIndex = this.itemCount - 1;
					    // When all rows fit, the window stays at the top.
					    if (this.visibleRows > this.rowCount) {
						    this.scrollRow = 0;
					    }
                        else {
						    this.scrollRow = this.rowCount - this.visibleRows;
					    }
				    }
		        }
                break;
            }
            case Canvas.KEY_NUM8:
            case Canvas.DOWN:
            {			
                if (this.rowCount > 1) {
                    // Scrolls down only while rows remain below the window and the selected row is
                    // at or below the middle of it.
                    if (this.rowCount - this.scrollRow > this.visibleRows && this.selectedIndex / this.columns - this.scrollRow >= this.visibleRows / 2) {
				        ++this.scrollRow;
				    }
			        // Moving down from the second-to-last row can land in an empty slot of the
			        // last row.
			        if (this.selectedIndex < (this.rowCount - 1) * this.columns) {
				        this.selectedIndex += this.columns;
				    }
                    else if (!this.wrapAround) {
					    this.selectedIndex = 0;
					    this.scrollRow = 0;
				    }
			    }
                break;
            }
        }
	}
	
	public void tick() {
		// Scrolls on its own until the last window is shown. With scrollStep 2 and cellHeight 19,
		// a new row scrolls in every 10 calls, since 20 >= 19.
		if (this.animated && this.scrollRow < this.rowCount - this.visibleRows) {
			this.marqueeTick += this.scrollStep;
			if (this.marqueeTick >= this.cellHeight) {
				this.marqueeTick = 0;
				++this.scrollRow;
				this.marqueeOffset = 0;
			}
		}
	}
}
