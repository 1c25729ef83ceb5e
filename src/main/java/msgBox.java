/*
 * Shows a small AWT dialog with one message label above a close button. The title and button
 * caption come from the en_us, zh_tw or zh_cn constants, chosen by comparing the locale's string
 * form with zh_TW and zh_CN. The dialog is its own button listener, so a click hides and disposes
 * it.
 */
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

// Class msgBox - used as the message pop-up dialog window.
//

class msgBox extends Dialog implements ActionListener
{
	public final static String info_en_us = "Information";
	public final static String info_zh_tw = "\u7cfb\u7d71\u4fe1\u606f";
	public final static String info_zh_cn = "\u7cfb\u7edf\u4fe1\u606f";
	public final static String close_en_us = "Close";
	public final static String close_zh_tw = "\u95dc\u9589";
	public final static String close_zh_cn = "\u5173\u95ed";

	msgBox(Frame parent, String msgStr, boolean modal, Locale locale)
	{
		super(parent, "", modal);

		// Only an exact match counts: a locale string such as zh_TW_x, or plain zh, falls through
		// to the en_us text.
		if (locale.toString().compareTo("zh_TW") == 0) { // zh_TW
    			setTitle(msgBox.info_zh_tw);
		}
		else if (locale.toString().compareTo("zh_CN") == 0) {	// zh_CN
			setTitle(msgBox.info_zh_cn);
		}
		else
    			setTitle(msgBox.info_en_us);

		Container container = new Panel();
		// Two rows of equal height: the label fills the top cell and the button the bottom one,
		// added in that order below.
		container.setLayout(new GridLayout(2, 1));

		Button closeBut;
		if (locale.toString().compareTo("zh_TW") == 0) { // zh_TW
    			closeBut = new Button(msgBox.close_zh_tw);
		}
		else if (locale.toString().compareTo("zh_CN") == 0) { // zh_CN
			closeBut = new Button(msgBox.close_zh_cn);
		}
		else
			closeBut = new Button(msgBox.close_en_us);

		closeBut.addActionListener(this);
		container.add(new Label(msgStr));
		container.add(closeBut);
		add("South", container);
		setSize(300, 100);
		setLocation(200, 300);
		// pack() runs after setSize, so the final size comes from the components' preferred sizes,
		// not from the 300 by 100 set above.
		pack();
	}

	public void actionPerformed(ActionEvent ev)
	{
		hide();
		dispose();
	}
}
