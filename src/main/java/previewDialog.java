/*
 * Shows a resizable Swing window of page-image thumbnails in a grid, where the user can rotate,
 * reorder and delete pages, and passes the final order and angles to a popupListener. Files arrive
 * one at a time through addFile and are kept in the static parallel lists listFiles and listAngle;
 * scanDone enables the save button. Zoom and resize recompute the grid through calIconPage, and
 * those actions, page edits and page navigation all end in loadCurrPage. After a 500 ms debounce,
 * loadCurrPage rebuilds the panel on the event thread by calling displayImage for each entry of
 * the current page. The constructor builds the frame, show supplies the listener that save and
 * close call later, and frame bounds and icon width persist in docAction.prefCfg.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class previewDialog {
	final int SCREEN_SCALE = docAction.SCREEN_SCALE;
	final int FRAME_WIDTH = docAction.FRAME_WIDTH;
	final int FRAME_HEIGHT = docAction.FRAME_HEIGHT;
	/**
	 * Sizes are scaled by SCREEN_SCALE as a percentage, multiplying before dividing so integer
	 * math keeps precision: at 150, BORDER_GAP is 24*150/100 = 36.
	 */
	final int BORDER_GAP = 24 * SCREEN_SCALE/100;
	final int BUTTON_WIDTH = 48 * SCREEN_SCALE/100;
	final int BUTTON_HEIGHT = 48 * SCREEN_SCALE/100;
	final int BUTTON_GAP = 24 * SCREEN_SCALE/100;
	final int RESERVE_HEIGHT = docAction.RESERVE_HEIGHT;
	final int PAGE_LABEL_WIDTH = 72 * SCREEN_SCALE/100;
	final int PAGE_BUTTON_HEIGHT = 36 * SCREEN_SCALE/100;
	final int MIN_ICON_WIDTH = 128 * SCREEN_SCALE/100;
	final int RESIZE_RESERVE = 12 * SCREEN_SCALE/100;
	
	private JFrame frmPreview;
	
	JButton btnTurnLeft;
	JButton btnTurnRight;
	JButton btnOrderForward;
	JButton btnOrderBackward;
	JButton btnDelete;
	JButton btnZoomIn;
	JButton btnZoomOut;
	JButton btnSave;
	JPanel panelPreview;
	JLabel lblPage;
	JButton btnFirstPage;
	JButton btnPrevPage;
	JButton btnNextPage;
	JButton btnLastPage;
	
	/**
	 * Static, so it is shared by every instance, but the constructor resets it so that each new
	 * previewDialog builds its own frame.
	 */
	static boolean inited = false;
	
	popupListener ppListener;

	/**
	 * Side of one square thumbnail cell in pixels. saveCoor persists it and initialize reloads it,
	 * with 256 as the default.
	 */
	static int iconWidth = 256;
	/**
	 * iconPerRow, iconPerCol and iconPerPage are set only by calIconPage from the panel size, and
	 * each is at least 1, so dividing by them is safe.
	 */
	static int iconPerRow = 1; 
	static int iconPerCol = 1;
	static int iconPerPage = 1; 
	/**
	 * Set by displayImage as the ceiling of listFiles.size() / iconPerPage. The next and last page
	 * buttons read it.
	 */
	static int totalPage = 1;
	static int currPageIdx = 0; 
	/**
	 * Index of the last icon drawn or added. After zoom or resize, the current page is recomputed
	 * from it so that this icon stays in view.
	 */
	static int currIconIdx = 0;
	/**
	 * Index into listFiles of the clicked thumbnail; -1 means nothing is selected.
	 */
	static int selectedIdx = -1;
	/**
	 * iconBorderX and iconBorderY are the left and top margins that center the icon grid inside
	 * panelPreview.
	 */
	static	int iconBorderX = 0;
	static	int iconBorderY = 0;
	
	/**
	 * Parallel to listAngle, so entry i of both describes the same page, and every add, swap and
	 * remove must touch both lists. Angles stay in {0, 90, 180, 270}.
	 */
	public static List<String> listFiles = new ArrayList<String>();
	public static List<Integer> listAngle = new ArrayList<Integer>();
	
	/**
	 * Last frame size handled by componentResized, which lets it skip events whose size has not
	 * changed.
	 */
	static int currFrameWidth = docAction.FRAME_WIDTH;
	static int currFrameHeight = docAction.FRAME_HEIGHT;
	
	public previewDialog() {
		inited = false;
		initialize();
	}

	/**
	 * Writes the frame bounds and iconWidth under SEC_UI, the same keys that show and initialize
	 * read back.
	 */
	private void saveCoor()
	{
		Rectangle rect = frmPreview.getBounds(); 
		docAction.prefCfg.putPrefInt(prefIni.SEC_UI, prefIni.KEY_PREVIEW_COOR_X, rect.x);
		docAction.prefCfg.putPrefInt(prefIni.SEC_UI, prefIni.KEY_PREVIEW_COOR_Y, rect.y);
		docAction.prefCfg.putPrefInt(prefIni.SEC_UI, prefIni.KEY_PREVIEW_COOR_WIDTH, rect.width);
		docAction.prefCfg.putPrefInt(prefIni.SEC_UI, prefIni.KEY_PREVIEW_COOR_HEIGHT, rect.height);
		
		docAction.prefCfg.putPrefInt(prefIni.SEC_UI, prefIni.KEY_PREVIEW_ICON_WIDTH, iconWidth);
	}
	
	public void initialize() {
		// A second call on the same instance would add a second set of components to the frame, so
		// it returns once the build has finished.
		if(inited) {
			return;
		}
		
		iconWidth = docAction.prefCfg.getPrefInt(prefIni.SEC_UI, prefIni.KEY_PREVIEW_ICON_WIDTH, 256);

		frmPreview = new JFrame();
		// The frame gets RESIZE_RESERVE extra, but currFrame* is set without it. The first resize
		// event therefore sees a different size and lays the components out.
		frmPreview.setBounds(10, 10, FRAME_WIDTH+RESIZE_RESERVE, FRAME_HEIGHT+RESIZE_RESERVE);
		currFrameWidth = FRAME_WIDTH;
		currFrameHeight = FRAME_HEIGHT;
		frmPreview.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing discards the session: it deletes every page file from disk, empties both
				// lists, then notifies the listener that show stored.
				saveCoor();
				for(int i=0; i<listFiles.size(); i++) {
					File tmpFile = new File(listFiles.get(i));
					if(tmpFile.exists()) {
						tmpFile.delete();
					}
				}
				listFiles.clear();
				listAngle.clear();
				frmPreview.setVisible(false);
				
				ppListener.popupClosed();
			}
		});
		frmPreview.addComponentListener(new ComponentAdapter()
		{  
			@Override
	        public void componentResized(ComponentEvent evt) {
				Rectangle rect = frmPreview.getBounds();
				if(rect.width == currFrameWidth && rect.height == currFrameHeight) {
					return;
				}
				
				currFrameWidth = rect.width;
				currFrameHeight = rect.height;
				
				// Removes the reserve so that rect matches the FRAME_WIDTH-based coordinates that
				// initialize uses.
				rect.width -= RESIZE_RESERVE;
				rect.height -= RESIZE_RESERVE;

				// The five edit buttons sit at BORDER_GAP + k*(BUTTON_WIDTH+BUTTON_GAP) from the
				// left, and the zoom and save buttons are measured back from the right edge.
				btnTurnLeft.setBounds(BORDER_GAP,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
				btnTurnRight.setBounds(BORDER_GAP+BUTTON_WIDTH+BUTTON_GAP,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
				btnOrderForward.setBounds(BORDER_GAP+BUTTON_WIDTH*2+BUTTON_GAP*2,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
				btnOrderBackward.setBounds(BORDER_GAP+BUTTON_WIDTH*3+BUTTON_GAP*3,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
				btnDelete.setBounds(BORDER_GAP+BUTTON_WIDTH*4+BUTTON_GAP*4,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
				btnZoomIn.setBounds(rect.width-BORDER_GAP-BUTTON_WIDTH*3-BUTTON_GAP*2,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
				btnZoomOut.setBounds(rect.width-BORDER_GAP-BUTTON_WIDTH*2-BUTTON_GAP,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
				btnSave.setBounds(rect.width-BORDER_GAP-BUTTON_WIDTH, BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
				// The panel fills what is left between the toolbar row (BUTTON_WIDTH, equal to
				// BUTTON_HEIGHT) and the page row at the bottom.
				panelPreview.setBounds(BORDER_GAP, BORDER_GAP+BUTTON_WIDTH+BUTTON_GAP, rect.width-BORDER_GAP*2, rect.height-BORDER_GAP*2-BUTTON_WIDTH-BUTTON_GAP-PAGE_BUTTON_HEIGHT-RESERVE_HEIGHT);
				// The page label is centered, with prev and first placed one and two label widths
				// to its left, and next and last to its right.
				lblPage.setBounds((rect.width-PAGE_LABEL_WIDTH)/2, rect.height-RESERVE_HEIGHT-PAGE_BUTTON_HEIGHT-BORDER_GAP, PAGE_LABEL_WIDTH, PAGE_BUTTON_HEIGHT);
				btnPrevPage.setBounds((rect.width-PAGE_LABEL_WIDTH)/2-PAGE_LABEL_WIDTH, rect.height-RESERVE_HEIGHT-PAGE_BUTTON_HEIGHT-BORDER_GAP, PAGE_LABEL_WIDTH, PAGE_BUTTON_HEIGHT);
				btnFirstPage.setBounds((rect.width-PAGE_LABEL_WIDTH)/2-PAGE_LABEL_WIDTH*2, rect.height-RESERVE_HEIGHT-PAGE_BUTTON_HEIGHT-BORDER_GAP, PAGE_LABEL_WIDTH, PAGE_BUTTON_HEIGHT);
				btnNextPage.setBounds((rect.width+PAGE_LABEL_WIDTH)/2, rect.height-RESERVE_HEIGHT-PAGE_BUTTON_HEIGHT-BORDER_GAP, PAGE_LABEL_WIDTH, PAGE_BUTTON_HEIGHT);
				btnLastPage.setBounds((rect.width+PAGE_LABEL_WIDTH)/2+PAGE_LABEL_WIDTH, rect.height-RESERVE_HEIGHT-PAGE_BUTTON_HEIGHT-BORDER_GAP, PAGE_LABEL_WIDTH, PAGE_BUTTON_HEIGHT);
				
				// Must follow panelPreview.setBounds because calIconPage reads the panel size. For
				// example, with currIconIdx 7 and a new iconPerPage of 3, the page becomes 2.
				calIconPage();
				currPageIdx = currIconIdx / iconPerPage;

				loadCurrPage();
			}
		});
		frmPreview.setMinimumSize(new Dimension(docAction.FRAME_WIDTH, docAction.FRAME_HEIGHT));
		frmPreview.setTitle(docAction.stringTable.strPreview);
		frmPreview.getContentPane().setLayout(null);
		
		Icon icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_turn-left_48x48_normal.png"));
		btnTurnLeft = new JButton(icon);
		btnTurnLeft.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Rotates the selected page 90 degrees counter-clockwise: 0 - 90 = -90, which
				// wraps to 270.
				if(selectedIdx >= 0 && selectedIdx <= listFiles.size()-1) {
					int deg = listAngle.get(selectedIdx);
					deg -= 90;
					if(deg < 0) {
						deg += 360;
					}
					listAngle.set(selectedIdx, deg);
					// Jumps to the page that holds the selected icon, so the change is visible.
					currPageIdx = selectedIdx / iconPerPage;
					loadCurrPage();
				}
			}
		});
		btnTurnLeft.setBounds(BORDER_GAP,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		btnTurnLeft.setIcon(icon);
		frmPreview.getContentPane().add(btnTurnLeft);

		icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_turn-right_48x48_normal.png"));
		btnTurnRight = new JButton(icon);
		btnTurnRight.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(selectedIdx >= 0 && selectedIdx <= listFiles.size()-1) {
					int deg = listAngle.get(selectedIdx);
					// Rotates clockwise: 270 + 90 = 360 is above 270 and wraps to 0.
					deg += 90;
					if(deg > 270) {
						deg -= 360;
					}
					listAngle.set(selectedIdx, deg);
					currPageIdx = selectedIdx / iconPerPage;
					loadCurrPage();
				}
			}
		});
		btnTurnRight.setBounds(BORDER_GAP+BUTTON_WIDTH+BUTTON_GAP,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		btnTurnRight.setIcon(icon);
		frmPreview.getContentPane().add(btnTurnRight);

		icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_PreviousPage_48x48_normal.png"));
		btnOrderForward = new JButton(icon);
		btnOrderForward.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Swaps the selected entry with the previous one in both lists. The selection
				// moves with the entry, so repeated clicks keep moving the same page.
				if(selectedIdx > 0) {
					String tmp = listFiles.get(selectedIdx);
					listFiles.set(selectedIdx, listFiles.get(selectedIdx-1));
					listFiles.set(selectedIdx-1, tmp);
					int tmpdeg = listAngle.get(selectedIdx);
					listAngle.set(selectedIdx, listAngle.get(selectedIdx-1));
					listAngle.set(selectedIdx-1, tmpdeg);
					selectedIdx--;
					currPageIdx = selectedIdx / iconPerPage;
					loadCurrPage();
				}
			}
		});
		btnOrderForward.setBounds(BORDER_GAP+BUTTON_WIDTH*2+BUTTON_GAP*2,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		btnOrderForward.setIcon(icon);
		frmPreview.getContentPane().add(btnOrderForward);

		icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_NextPage_48x48_normal.png"));
		btnOrderBackward = new JButton(icon);
		btnOrderBackward.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Requires a following entry, so the last page cannot move further back.
				if(selectedIdx >= 0 && selectedIdx < listFiles.size()-1) {
					String tmp = listFiles.get(selectedIdx);
					listFiles.set(selectedIdx, listFiles.get(selectedIdx+1));
					listFiles.set(selectedIdx+1, tmp);
					int tmpdeg = listAngle.get(selectedIdx);
					listAngle.set(selectedIdx, listAngle.get(selectedIdx+1));
					listAngle.set(selectedIdx+1, tmpdeg);
					selectedIdx++;
					currPageIdx = selectedIdx / iconPerPage;
					loadCurrPage();
				}
			}
		});
		btnOrderBackward.setBounds(BORDER_GAP+BUTTON_WIDTH*3+BUTTON_GAP*3,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		btnOrderBackward.setIcon(icon);
		frmPreview.getContentPane().add(btnOrderBackward);

		icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_delete_48x48_normal.png"));
		btnDelete = new JButton(icon);
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(selectedIdx >= 0 && selectedIdx <= listFiles.size()-1) {
					// The page image goes too, as it does when the preview is closed.
					new File(listFiles.get(selectedIdx)).delete();
					listFiles.remove(selectedIdx);
					listAngle.remove(selectedIdx);
					// Clamps to the new last index before the page is computed. If the list
					// becomes empty, -1 / iconPerPage truncates to page 0.
					if(selectedIdx > listFiles.size()-1) {
						selectedIdx = listFiles.size()-1;
					}
					currPageIdx = selectedIdx / iconPerPage;
					// The selection is cleared after the delete, so the next edit needs a new
					// click.
					selectedIdx = -1;
					loadCurrPage();
				}
			}
		});
		btnDelete.setBounds(BORDER_GAP+BUTTON_WIDTH*4+BUTTON_GAP*4,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		btnDelete.setIcon(icon);
		frmPreview.getContentPane().add(btnDelete);

		icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_ZoomIn_48x48_normal.png"));
		btnZoomIn = new JButton(icon);
		btnZoomIn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Rectangle rect = panelPreview.getBounds(); 

				// Zooming in only happens while the cell is smaller than the panel's inner width
				// and height. The size doubles, then is clipped to the shorter side. For a 800x600
				// panel with BORDER_GAP 24, 512 doubles to 1024 and is clipped to 600 - 48 = 552.
				if(iconWidth < rect.width-BORDER_GAP*2 && iconWidth < rect.height-BORDER_GAP*2)
				{
					iconWidth *= 2;
					if(iconWidth > rect.width-BORDER_GAP*2 || iconWidth > rect.height-BORDER_GAP*2) {
						if(rect.width > rect.height) {
							iconWidth = rect.height-BORDER_GAP*2;
						}
						else {
							iconWidth = rect.width-BORDER_GAP*2;
						}
					}
					calIconPage();
					currPageIdx = currIconIdx / iconPerPage;
					loadCurrPage();
				}
			}
		});
		// Uses FRAME_WIDTH without the reserve, matching the width that componentResized computes
		// after subtracting it.
		btnZoomIn.setBounds(FRAME_WIDTH-BORDER_GAP-BUTTON_WIDTH*3-BUTTON_GAP*2,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		btnZoomIn.setIcon(icon);
		frmPreview.getContentPane().add(btnZoomIn);

		icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_ZoomOut_48x48_normal.png"));
		btnZoomOut = new JButton(icon);
		btnZoomOut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Halves the size down to the MIN_ICON_WIDTH floor. At scale 100, 200 becomes 100
				// and is then raised to 128.
				if(iconWidth > MIN_ICON_WIDTH )
				{
					iconWidth /= 2;
					if(iconWidth < MIN_ICON_WIDTH) {
						iconWidth = MIN_ICON_WIDTH;
					}
					calIconPage();
					currPageIdx = currIconIdx / iconPerPage;
					loadCurrPage();
				}
			}
		});
		btnZoomOut.setBounds(FRAME_WIDTH-BORDER_GAP-BUTTON_WIDTH*2-BUTTON_GAP,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		btnZoomOut.setIcon(icon);
		frmPreview.getContentPane().add(btnZoomOut);
		
		icon = new ImageIcon(getClass().getClassLoader().getResource("res/save_48x48_normal.png"));
		btnSave = new JButton(icon);
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				// Saves the bounds before hiding so that the next show restores them.
				saveCoor();

				btnSave.setEnabled(false);
				frmPreview.setVisible(false);
				
				// "name,angle,name,angle,..." for every page in display order
				String file_angle_list = "";
				for(int i=0; i<listFiles.size(); i++) {
					String filename = listFiles.get(i);
					// Only the part after the last File.separator is sent. For example, paths
					// ending a.png at 0 degrees and b.png at 90 degrees give "a.png,0,b.png,90".
					file_angle_list += filename.substring(filename.lastIndexOf(File.separator)+1);
					file_angle_list += ",";
					file_angle_list += listAngle.get(i);
					if(i < listFiles.size()-1) {
						file_angle_list += ",";
					}
				}
				// The listener is not called for an empty list. Unlike windowClosing, the files
				// are not deleted here.
				if(listFiles.size() > 0) {
					ppListener.getPdf(file_angle_list);
				}
				
				listFiles.clear();
				listAngle.clear();
			}
		});
		btnSave.setBounds(FRAME_WIDTH-BORDER_GAP-BUTTON_WIDTH,  BORDER_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		btnSave.setIcon(icon);
		frmPreview.getContentPane().add(btnSave);
		
		// Stays disabled until scanDone, and is disabled again after each save.
		btnSave.setEnabled(false);

		panelPreview = new JPanel();
		panelPreview.setBorder(new LineBorder(Color.GRAY));
		panelPreview.setBounds(BORDER_GAP, BORDER_GAP+BUTTON_WIDTH+BUTTON_GAP, FRAME_WIDTH-BORDER_GAP*2, FRAME_HEIGHT-BORDER_GAP*2-BUTTON_WIDTH-BUTTON_GAP-PAGE_BUTTON_HEIGHT-RESERVE_HEIGHT);
		panelPreview.setLayout(null);
		frmPreview.getContentPane().add(panelPreview);
		
		// Runs after the panel has its bounds, so the first grid counts match the initial panel
		// size.
		calIconPage();
		
		lblPage = new JLabel();
		lblPage.setHorizontalAlignment(SwingConstants.CENTER);
		lblPage.setText("1/1");
		lblPage.setBounds((FRAME_WIDTH-PAGE_LABEL_WIDTH)/2, FRAME_HEIGHT-RESERVE_HEIGHT-PAGE_BUTTON_HEIGHT-BORDER_GAP, PAGE_LABEL_WIDTH, PAGE_BUTTON_HEIGHT);
		frmPreview.getContentPane().add(lblPage);
		try {
			Font f = lblPage.getFont();
			// Scales the point size by SCREEN_SCALE: 12 at 150 becomes 18.
			Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
			lblPage.setFont(ff);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		icon = new ImageIcon(getClass().getClassLoader().getResource("res/prev_page.png"));
		btnPrevPage = new JButton(icon);
		btnPrevPage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The first and previous buttons act only when a page exists before the current
				// one.
				if(currPageIdx > 0) {
					currPageIdx--;
					loadCurrPage();
				}
			}
		});
		btnPrevPage.setBounds((FRAME_WIDTH-PAGE_LABEL_WIDTH)/2 - PAGE_LABEL_WIDTH, FRAME_HEIGHT-RESERVE_HEIGHT-PAGE_BUTTON_HEIGHT-BORDER_GAP, PAGE_LABEL_WIDTH, PAGE_BUTTON_HEIGHT);
		btnPrevPage.setIcon(icon);
		frmPreview.getContentPane().add(btnPrevPage);
		
		icon = new ImageIcon(getClass().getClassLoader().getResource("res/first_page.png"));
		btnFirstPage = new JButton(icon);
		btnFirstPage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(currPageIdx > 0) {
					currPageIdx = 0;
					loadCurrPage();
				}
			}
		});
		btnFirstPage.setBounds((FRAME_WIDTH-PAGE_LABEL_WIDTH)/2-PAGE_LABEL_WIDTH*2, FRAME_HEIGHT-RESERVE_HEIGHT-PAGE_BUTTON_HEIGHT-BORDER_GAP, PAGE_LABEL_WIDTH, PAGE_BUTTON_HEIGHT);
		btnFirstPage.setIcon(icon);
		frmPreview.getContentPane().add(btnFirstPage);

		icon = new ImageIcon(getClass().getClassLoader().getResource("res/next_page.png"));
		btnNextPage = new JButton(icon);
		btnNextPage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// totalPage comes from the last displayImage call, so these bounds use the last
				// drawn state.
				if(currPageIdx < totalPage-1) {
					currPageIdx++;
					loadCurrPage();
				}
			}
		});
		btnNextPage.setBounds((FRAME_WIDTH+PAGE_LABEL_WIDTH)/2, FRAME_HEIGHT-RESERVE_HEIGHT-PAGE_BUTTON_HEIGHT-BORDER_GAP, PAGE_LABEL_WIDTH, PAGE_BUTTON_HEIGHT);
		btnNextPage.setIcon(icon);
		frmPreview.getContentPane().add(btnNextPage);

		icon = new ImageIcon(getClass().getClassLoader().getResource("res/last_page.png"));
		btnLastPage = new JButton(icon);
		btnLastPage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(currPageIdx < totalPage-1) {
					currPageIdx = totalPage-1;
					loadCurrPage();
				}
			}
		});
		btnLastPage.setBounds((FRAME_WIDTH+PAGE_LABEL_WIDTH)/2 + PAGE_LABEL_WIDTH, FRAME_HEIGHT-RESERVE_HEIGHT-PAGE_BUTTON_HEIGHT-BORDER_GAP, PAGE_LABEL_WIDTH, PAGE_BUTTON_HEIGHT);
		btnLastPage.setIcon(icon);
		frmPreview.getContentPane().add(btnLastPage);
		
		// The frame stays hidden until show is called.
		frmPreview.setVisible(false);
		
		inited = true;
	}
	private void calMinFrameSize() {
		// The minimum width is one cell plus four gaps, but never below FRAME_WIDTH. At scale 100
		// with iconWidth 256, the height term is 256+96+48+24+36 = 460 before the FRAME_HEIGHT
		// floor.
		int minX = iconWidth + BUTTON_GAP*4;
		if(minX < docAction.FRAME_WIDTH) {
			minX = docAction.FRAME_WIDTH;
		}
		int minY = iconWidth + BUTTON_GAP*4 + BUTTON_HEIGHT + BUTTON_GAP + PAGE_BUTTON_HEIGHT;
		if(minY < docAction.FRAME_HEIGHT) {
			minY = docAction.FRAME_HEIGHT;
		}
		Rectangle rect = frmPreview.getBounds();
		// Grows the current bounds to one pixel past the minimum when they are smaller, so a
		// zoomed-in cell still fits after the minimum is raised.
		if(rect.width < minX+1) rect.width = minX+1;
		if(rect.height < minY+1) rect.height = minY+1;
		
		frmPreview.setBounds(rect);
		frmPreview.setMinimumSize(new Dimension(minX, minY));
		
	}
	
	/**
	 * One static scheduler thread serves every instance, while each instance keeps its own pending
	 * future.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> scheduledFuture = null;

	// Debounced: a pending reload is cancelled and rescheduled, the page is rebuilt on the EDT after 500 ms
	private void loadCurrPage() {

		if(scheduledFuture != null) {
			// cancel(false) does not interrupt a task that is already running. It only stops a
			// pending one, so bursts of calls collapse into one rebuild.
			scheduledFuture.cancel(false);
		}
		
		scheduledFuture = worker.schedule(new Runnable() {
		  @Override
		  public void run() {
		    // Hops to the event thread because the task touches Swing components.
		    SwingUtilities.invokeLater(new Runnable() {
		      public void run() {
					// A reload that comes due after the preview was closed or saved is dropped,
					// so repaintFrame does not show the hidden frame again.
					if(!frmPreview.isVisible()) return;
					calMinFrameSize();

					// Draws from the first index of the current page for up to iconPerPage entries
					// or until the list ends. Page 2 with 6 per page covers indices 12 to 17.
					int idx = currPageIdx * iconPerPage;
					panelPreview.removeAll();
					for(int i=0;i<iconPerPage && idx < listFiles.size();idx++, i++) {
						displayImage(idx);
					}
					repaintFrame();
					
					// Clearing the future marks that no reload is pending.
					scheduledFuture = null;
		      }
		    });
		  }
		}, 500, TimeUnit.MILLISECONDS);	
	}

	public void	show(int cx, int cy, popupListener listener)
	{
		if(!inited) {
			initialize();
		}
		
		if(frmPreview.isVisible()) {
			frmPreview.toFront();
			return;
		}
		
		ppListener = listener;

		// The default position centers the frame on (cx, cy), clamped to the screen origin. Saved
		// preferences override it whenever they exist.
		int x = cx-FRAME_WIDTH/2;
		int y = cy-FRAME_HEIGHT/2;
		
		if(x < 0) x = 0;
		if(y < 0) y = 0;
		
		x = docAction.prefCfg.getPrefInt(prefIni.SEC_UI, prefIni.KEY_PREVIEW_COOR_X, x);
		y = docAction.prefCfg.getPrefInt(prefIni.SEC_UI, prefIni.KEY_PREVIEW_COOR_Y, y);
		int w = docAction.prefCfg.getPrefInt(prefIni.SEC_UI, prefIni.KEY_PREVIEW_COOR_WIDTH, FRAME_WIDTH+RESIZE_RESERVE);
		int h = docAction.prefCfg.getPrefInt(prefIni.SEC_UI, prefIni.KEY_PREVIEW_COOR_HEIGHT, FRAME_HEIGHT+RESIZE_RESERVE);

		frmPreview.setBounds(x, y, w, h);
		
		// Both coordinates negative requests a maximized window.
		if(cx < 0 && cy < 0) {
	        frmPreview.setExtendedState(frmPreview.getExtendedState() | JFrame.MAXIMIZED_BOTH);
		}
		frmPreview.setVisible(true);	    
	 }
	
	private void calIconPage() {
		Rectangle rect = panelPreview.getBounds(); 
		
		// Each cell takes iconWidth plus one gap. A 752-wide panel with 256 cells and a 24 gap
		// holds 752/280 = 2 per row, with a margin of (752-512-24)/2 = 108.
		iconPerRow = rect.width / (iconWidth+BUTTON_GAP);
		if(iconPerRow < 1) iconPerRow = 1;
		iconPerCol = rect.height / (iconWidth+BUTTON_GAP);
		if(iconPerCol < 1) iconPerCol = 1;
		iconPerPage = iconPerRow * iconPerCol;

		iconBorderX = (rect.width - iconWidth*iconPerRow - BUTTON_GAP*(iconPerRow-1))/2;
		iconBorderY = (rect.height - iconWidth*iconPerCol - BUTTON_GAP*(iconPerCol-1))/2;
	}

	public 	boolean	isShow()
	{
		// Guards callers that run before the frame exists.
		if(!inited) return false;
		return frmPreview.isVisible();
	}

	public	void	toFront()
	{
		if(!inited) return;
		
		if(frmPreview.isVisible()) {
			frmPreview.toFront();
		}
	}

	public	void	addFile(String filename) 
	{
		System.out.println("frmPreview addFile: " + filename);
		
		listFiles.add(filename);
		// Every new page starts unrotated, and the view jumps to the page that holds it.
		listAngle.add(0);
		
		calMinFrameSize();
		
		currIconIdx = listFiles.size()-1;
		currPageIdx = currIconIdx / iconPerPage;
		loadCurrPage();
	}

	public	void	scanDone()
	{
		System.out.println("frmPreview scanDone");
		btnSave.setEnabled(true);
	}
	
	MouseAdapter panelMouseAdapter = new MouseAdapter()
	{
		// mousePressed does nothing; selection happens on release.
		@Override
		public void mousePressed(MouseEvent e) {
		}
		@Override
		public void mouseReleased(MouseEvent e) {
			// The clicked label is matched by its text, the file name. The selection becomes the
			// first path that ends with that name.
			JLabel lbl = (JLabel)e.getSource();
			String strName = lbl.getText();
			
				for(Component c:panelPreview.getComponents()) {
					// The cast holds because displayImage adds only JLabels to the panel.
					lbl = (JLabel)c;
					if(lbl.getText() == strName) {
						lbl.setBorder(new LineBorder(Color.BLUE, 2));
					}
					else {
						lbl.setBorder(new LineBorder(Color.LIGHT_GRAY));
					}
				}
			
			for(int i=0; i<listFiles.size(); i++) {
				// Prefixing the separator keeps "a.png" from matching a path ending in "xa.png".
				if(listFiles.get(i).endsWith(File.separator + strName)) {
					selectedIdx = i;
					break;
				}
			}
		}
	};
	
	private void displayImage(int index) {
		if(index<0 || index>=listFiles.size()) return;
		
		// Ceiling division: 7 files at 3 per page give 6/3+1 = 3 pages.
		totalPage = (listFiles.size()-1) / iconPerPage + 1;
			    
		currIconIdx = index;
		int pageIdx = index / iconPerPage;
		// Resets the panel when the index belongs to another page, so icons from two pages never
		// mix.
		if(pageIdx != currPageIdx) {
			panelPreview.removeAll();
			currPageIdx = pageIdx;
		}

		String filename = listFiles.get(index);
		try {
			BufferedImage img = ImageIO.read(new File(filename));
			// A custom type cannot make a new image, so such pages are drawn as ARGB.
			int type = (img.getType() == BufferedImage.TYPE_CUSTOM) ? BufferedImage.TYPE_INT_ARGB : img.getType();

			int w = img.getWidth();
			int h = img.getHeight();
			
			BufferedImage rotatedImage = null;

			// downsample by an integer step and rotate in the same pass
			int scale = 1;
			if(w > h) {
				// The step comes from the longer side: a 2480x3508 page with iconWidth 256 gives
				// 3508/256 = 13, so the image is sampled to 190x269.
				scale = w / iconWidth;
			}
			else {
				scale = h / iconWidth;
			}
			if(scale < 1) scale = 1;

			int neww = w / scale;
			int newh = h / scale;

			int deg = listAngle.get(index);
			if(deg == 90) {
				// For 90 degrees, width and height swap and source (i, j) goes to (newh-j-1, i).
				// The top-left pixel lands top-right, which is a clockwise turn.
				rotatedImage = new BufferedImage(newh, neww, type);
				int iPos = 0;
				for(int i=0;i<neww;i++) {
					int jPos = 0;
					for(int j=0;j<newh;j++) {
						rotatedImage.setRGB(newh-j-1, i, img.getRGB(iPos, jPos));
						jPos += scale;
					}
					iPos += scale;
				}
				
			}
			else if(deg == 180) {
				// For 180 degrees, both axes are mirrored.
				rotatedImage = new BufferedImage(neww, newh, type);
				int iPos = 0;
				for(int i=0;i<neww;i++) {
					int jPos = 0;
					for(int j=0;j<newh;j++) {
						rotatedImage.setRGB(neww-i-1, newh-j-1, img.getRGB(iPos, jPos));
						jPos += scale;
					}
					iPos += scale;
				}
			}
			else if(deg == 270) {
				// For 270 degrees, source (i, j) goes to (j, neww-i-1), sending the top-left pixel
				// to the bottom-left, which is a counter-clockwise turn.
				rotatedImage = new BufferedImage(newh, neww, type);
				int iPos = 0;
				for(int i=0;i<neww;i++) {
					int jPos = 0;
					for(int j=0;j<newh;j++) {
						rotatedImage.setRGB(j, neww-i-1, img.getRGB(iPos, jPos));
						jPos += scale;
					}
					iPos += scale;
				}
			}
			else {
				rotatedImage = new BufferedImage(neww, newh, type);
				int iPos = 0;
				for(int i=0;i<neww;i++) {
					int jPos = 0;
					for(int j=0;j<newh;j++) {
						rotatedImage.setRGB(i, j, img.getRGB(iPos, jPos));
						jPos += scale;
					}
					iPos += scale;
				}
			}

			w = rotatedImage.getWidth();
			h = rotatedImage.getHeight();

			// The longer side is fitted to iconWidth minus one gap, leaving room inside the cell.
			// For 190x269 and 256/24, the result is 163x232.
			int wWOGap = iconWidth - BUTTON_GAP;
			if(w > h) {
				h = h * wWOGap / w;
				w = wWOGap;
			}
			else {
				w = w * wWOGap / h;
				h = wWOGap;
			}
			Icon icon = new ImageIcon(new ImageIcon(rotatedImage).getImage().getScaledInstance(w, h, Image.SCALE_DEFAULT));
			JLabel lbl = new JLabel(icon);
			String iconStr = filename.substring(filename.lastIndexOf(File.separator)+1);
			// The file name under the icon is the text that the mouse handler matches to find the
			// selection.
			lbl.setText(iconStr);

			// The position comes from the global index, which is valid because iconPerPage is
			// iconPerRow * iconPerCol. With 3 per row and 2 per column, index 10 gives column 1
			// and row (10/3)%2 = 1.
			int xIdx = index % iconPerRow;
			int x = iconBorderX+xIdx*(iconWidth+BUTTON_GAP);
			int yIdx = (index / iconPerRow) % iconPerCol;
			int y = iconBorderY + yIdx*(iconWidth+BUTTON_GAP);
			lbl.setBounds(x, y, iconWidth, iconWidth);
			lbl.setIcon(icon);
			lbl.setHorizontalTextPosition(SwingConstants.CENTER);
			lbl.setVerticalTextPosition(SwingConstants.BOTTOM);
			lbl.addMouseListener(panelMouseAdapter);
			
			// Redraws keep the selection highlighted.
			if(index == selectedIdx) {
				lbl.setBorder(new LineBorder(Color.BLUE, 2));
			}
			else {

				lbl.setBorder(new LineBorder(Color.LIGHT_GRAY));
			}
			panelPreview.add(lbl);
			try {
				Font f = lbl.getFont();
				Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
				lbl.setFont(ff);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			lblPage.setText(""+(pageIdx+1)+"/"+totalPage);
		}
		catch(Exception e)
		{
			System.out.println("addFile error: " + e.toString());
		}
	}

	/**
	 * pack resizes the null-layout frame, so the saved bounds are put back afterwards.
	 */
	private void repaintFrame() {
		Rectangle rect = frmPreview.getBounds();
		// pack lays out the null-layout frame; setVisible(true) then shows it.
		frmPreview.pack();
		frmPreview.setVisible(true);
		frmPreview.setBounds(rect);
		// Lays out the newly added labels.
		frmPreview.revalidate();
	}
}
