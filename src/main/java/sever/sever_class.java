/*
 * Builds the reader-control window and holds the state shared with the accept and reader threads.
 * The start button either launches create_sever on a new thread or closes the listening socket and
 * every client; whether sever_socket is null tells the two cases apart. The command buttons take
 * the combo box's selected position, look up the socket in the same slot of clients and write
 * bytes to it, most of them through send_data, which turns hex text into bytes. remove_socket
 * keeps clients packed so slot positions follow combo box positions after a removal.
 */
package sever;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

public class sever_class extends JFrame{
	/**
	 * Null while no server is running; the start button and create_sever both rely on this.
	 */
	static ServerSocket sever_socket;
	private static JFrame frame;
	/**
	 * Slot i holds the socket shown at position i of client_list. Both are added together, and
	 * both are removed together through remove_socket.
	 */
	static Socket[] clients=new Socket[1024];
	static JLabel sever_IP;
	static JComboBox client_list=new JComboBox();
	/**
	 * Log area; reader threads and the accept loop append to it.
	 */
	static JTextArea read_Text=new JTextArea();
	static JCheckBox hex_send=new JCheckBox("HEX发送");
	/**
	 * The address and port read by create_sever when it binds; the port text must parse as an int.
	 */
	static JComboBox IP_list=new JComboBox();
	static JTextField PORT_text=new JTextField();
	static JButton start_sever=new JButton("开启服务器");
	public sever_class(){
		frame=new JFrame("示例读卡器（www.reader-demo.example）");
		frame.setSize(700, 600);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel panel=new JPanel();
		frame.add(panel);
		placeComponents(panel);
		frame.setVisible(true);
	}
	private static void placeComponents(JPanel panel) {
		// Null layout, so every component is placed by its own setBounds call.
		panel.setLayout(null);
		JScrollPane js=new JScrollPane(read_Text);
		js.setBounds(50, 235, 600, 300);
		panel.add(js);
		js.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		js.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		JLabel ip_label=new JLabel("服务器IP:");
		ip_label.setBounds(80, 50, 70, 25);
		panel.add(ip_label);
		IP_list.setBounds(160, 50, 120, 25);
		panel.add(IP_list);
		// Only IPv4 addresses come back, so the bind address is picked from these.
		List<String>list=getLocalIP();
		for(Object obj:list){
			IP_list.addItem(obj);
		}
		JLabel port_label=new JLabel("服务器端口:");
		port_label.setBounds(80, 85, 70, 25);
		panel.add(port_label);
		PORT_text.setBounds(160, 85, 120, 25);
		panel.add(PORT_text);
		start_sever.setBounds(80, 120, 200, 25);
		panel.add(start_sever);
		start_sever.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if(sever_socket==null){
					Thread t=new Thread(new create_sever());
					t.start();
				}else{
					try {
						// Closing the listening socket makes the accept call in create_sever throw
						// SocketException, which ends its loop.
						sever_socket.close();
						// Cleared at once so the next click starts a new server.
						sever_socket=null;
						JOptionPane.showMessageDialog(null,"服务器已关闭！！","标题",JOptionPane.WARNING_MESSAGE);
						// Reader threads wait for this lock, so none shifts clients while it is read.
						synchronized(sever_class.class){
							for(Socket s:clients){
								if(s!=null){
									s.close();
								}
							}
							// Reader threads of the closed sockets will find no match in this
							// fresh array: indexOf gives -1, so no combo entry is removed,
							// remove_socket shifts nothing, and counter, now 0, stays at 0.
							clients=new Socket[1024];
							client_list.removeAllItems();
							create_sever.counter = 0;
						}
						start_sever.setText("打开服务器");
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
		JLabel label=new JLabel("下发数据客户端：");
		label.setBounds(60, 155, 120, 25);
		panel.add(label);
		client_list.setBounds(160, 155, 120, 25);
		panel.add(client_list);
		JTextField send_text=new JTextField();
		send_text.setBounds(50, 200, 310, 25);
		panel.add(send_text);
		JButton send_data=new JButton("发送数据");
		send_data.setBounds(370, 200, 100, 25);
		panel.add(send_data);
		send_data.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				try {
					System.out.println(client_list.getSelectedIndex());
					// Plain text goes out as getBytes() in the platform's default charset; with
					// HEX checked, the text is parsed as hex pairs, with spaces allowed.
					if(client_list.getSelectedIndex()>-1&&!clients[client_list.getSelectedIndex()].isClosed()){
						OutputStream out=clients[client_list.getSelectedIndex()].getOutputStream();
						if(hex_send.isSelected()){
							out.write(hexStringToByteArray(send_text.getText()));
						}else{
							out.write(send_text.getText().getBytes());
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		hex_send.setBounds(480, 200, 75, 25);
		panel.add(hex_send);
		JButton clear_data=new JButton("清空窗口");
		clear_data.setBounds(560, 200, 85, 25);
		panel.add(clear_data);
		clear_data.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Only the log view is cleared; connected clients stay.
				read_Text.setText("");
			}
		});
		JPanel card_panel=new JPanel();
		card_panel.setBorder(BorderFactory.createTitledBorder("读卡器操作"));
		card_panel.setLayout(null);
		card_panel.setBounds(300, 20, 330, 165);
		panel.add(card_panel);
		JLabel beep_label=new JLabel("蜂鸣器发声：长度：");
		beep_label.setBounds(10, 20, 110, 20);
		card_panel.add(beep_label);
		JTextField beep_length=new JTextField("1");
		beep_length.setBounds(120, 20, 50, 20);
		card_panel.add(beep_length);
		beep_length.addKeyListener(new KeyAdapter(){
			public void keyTyped(KeyEvent e){
				// VK_0 to VK_9 share their codes with the characters '0' to '9', so any other
				// typed character is consumed and never reaches the field.
				if(e.getKeyChar()>=KeyEvent.VK_0&&e.getKeyChar()<=KeyEvent.VK_9){
					System.out.print(e.getKeyChar());
				} else{
					e.consume();	
				}
			}
		});
		JButton beep_button=new JButton("发声");
		beep_button.setBounds(180, 20, 80, 20);
		card_panel.add(beep_button);
		beep_button.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if(client_list.getSelectedIndex()>-1&&!clients[client_list.getSelectedIndex()].isClosed()){
					byte[] data=new byte[1];
					// The cast keeps the low 8 bits: 1 gives 0x01, while 300 (0x12C) gives 0x2C.
					data[0]=(byte) Integer.parseInt(beep_length.getText());
					// For length 1 this builds "0001FFFF", which send_data turns into the four
					// bytes 00 01 FF FF.
					String send_beep="00"+bytesToHex(data)+"FFFF";
					send_data(clients[client_list.getSelectedIndex()], send_beep);
				}
			}
		});
		JButton beep_1=new JButton("短鸣一声");
		beep_1.setBounds(15, 50, 90, 20);
		card_panel.add(beep_1);
		beep_1.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if(client_list.getSelectedIndex()>-1&&!clients[client_list.getSelectedIndex()].isClosed()){
					// Each of these buttons sends a fixed four-byte command written as eight hex
					// digits; only the first byte differs between them.
					send_data(clients[client_list.getSelectedIndex()], "02FFFFFF");
				}
			}
		});
		JButton beep_2=new JButton("短鸣两声");
		beep_2.setBounds(115, 50, 90, 20);
		card_panel.add(beep_2);
		beep_2.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if(client_list.getSelectedIndex()>-1&&!clients[client_list.getSelectedIndex()].isClosed()){
					send_data(clients[client_list.getSelectedIndex()], "03FFFFFF");
				}
			}
		});
		JButton read_ID=new JButton("读取ID");
		read_ID.setBounds(215, 50, 90, 20);
		card_panel.add(read_ID);
		read_ID.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if(client_list.getSelectedIndex()>-1&&!clients[client_list.getSelectedIndex()].isClosed()){
					send_data(clients[client_list.getSelectedIndex()], "01FFFFFF");
				}
			}
		});
		JButton open_relay=new JButton("打开继电器");
		open_relay.setBounds(10, 80, 100, 20);
		card_panel.add(open_relay);
		open_relay.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if(client_list.getSelectedIndex()>-1&&!clients[client_list.getSelectedIndex()].isClosed()){
					send_data(clients[client_list.getSelectedIndex()], "04FFFFFF");
				}
			}
		});
		JButton close_relay=new JButton("关闭继电器");
		close_relay.setBounds(115, 80, 100, 20);
		card_panel.add(close_relay);
		close_relay.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if(client_list.getSelectedIndex()>-1&&!clients[client_list.getSelectedIndex()].isClosed()){
					send_data(clients[client_list.getSelectedIndex()], "05FFFFFF");
				}
			}
		});
		JButton Inching_relay=new JButton("点动继电器");
		Inching_relay.setBounds(220, 80, 100, 20);
		card_panel.add(Inching_relay);
		Inching_relay.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if(client_list.getSelectedIndex()>-1&&!clients[client_list.getSelectedIndex()].isClosed()){
					send_data(clients[client_list.getSelectedIndex()], "06FFFFFF");
				}
			}
		});
		JPanel voice=new JPanel();
		voice.setBorder(BorderFactory.createTitledBorder("语音播报"));
		voice.setLayout(null);
		voice.setBounds(10, 105, 310, 50);
		card_panel.add(voice);
		JTextField voice_data=new JTextField();
		voice_data.setBounds(10, 20, 200, 20);
		voice.add(voice_data);
		JButton data_send=new JButton("下发");
		data_send.setBounds(220, 20, 60, 20);
		voice.add(data_send);
		data_send.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					System.out.println(client_list.getSelectedIndex());
					if(client_list.getSelectedIndex()>-1&&!clients[client_list.getSelectedIndex()].isClosed()){
						// This text is sent as characters, not as hex, behind a leading '#'.
						String data="#"+voice_data.getText();
						OutputStream out=clients[client_list.getSelectedIndex()].getOutputStream();
						out.write(data.getBytes());
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	public static void main(String[] args) throws IOException {
		new sever_class();
	}
	/**
	 * Reads the text as pairs of hex digits after removing spaces, high digit first: "0A FF"
	 * becomes {0x0A, (byte)0xFF}. Character.digit gives -1 for a non-hex character rather than
	 * throwing, and an odd count of digits throws StringIndexOutOfBoundsException on the last
	 * pair's second character.
	 */
	public static byte[] hexStringToByteArray(String hexString) {  
		hexString=hexString.replaceAll(" ", "");
		int len=hexString.length();  
		byte[] bytes=new byte[len/2]; 
		for(int i=0;i<len;i+=2){
			bytes[i/2]=(byte)((Character.digit(hexString.charAt(i), 16) << 4)+Character.digit(hexString.charAt(i+1), 16));  
		}
		return bytes;  
	}
	public static String bytesToHex(byte[] bytes){  
		String r = "";  
		for(int i=0;i<bytes.length;i++){  
			// Masking with 0xFF reads the byte as 0 to 255, so (byte)0xFF gives "ff" rather than
			// the sign-extended "ffffffff".
			String hex = Integer.toHexString(bytes[i] & 0xFF);  
			// Pads to two digits, so 5 gives "05" and each byte yields exactly two characters,
			// which the length checks in ThreadServerSocket count on.
			if(hex.length()==1){  
				hex='0'+hex;  
			}  
			r+=hex.toUpperCase();  
		}  
		return r;  
	}  

	/** 
	 * 获取本机全部IPv4地址 
	 * @return 
	 */  
	public static List<String> getLocalIP(){  
		List<String> ipList=new ArrayList<String>();  
		InetAddress ip=null;  
		try{  
			Enumeration<NetworkInterface> netInterfaces=NetworkInterface.getNetworkInterfaces();  
			while(netInterfaces.hasMoreElements()){  
				NetworkInterface ni=netInterfaces.nextElement();  
				Enumeration<InetAddress> ips=ni.getInetAddresses();  
				while(ips.hasMoreElements()){  
					ip=ips.nextElement();  
					if(ip!=null&&!"".equals(ip)){    
						String sIP=ip.getHostAddress();    
						// A colon marks the text form of an IPv6 address, so only IPv4 addresses
						// are kept.
						if(sIP!=null&&sIP.indexOf(":")<= -1){    
							ipList.add(sIP);  
							// 遍历输出所有ip    
							System.out.println(sIP);  
						}    
					}  
				}  
			}  
		}catch(Exception e){  
			// A failure while walking the interfaces ends the scan, and the addresses gathered so
			// far are still returned.
			e.printStackTrace();  
		}  
		return ipList;  
	}
	public static void send_data(Socket s,String data){
		OutputStream out=null;
		try {
			out = s.getOutputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			// The data is hex text, decoded by hexStringToByteArray; an IOException is only
			// printed, so the caller never learns that the write failed.
			out.write(hexStringToByteArray(data));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Clears the first slot holding this very socket (compared by reference) and moves every later
	 * slot one place left, leaving null in the last slot. The array is changed in place and
	 * returned. Example: [A, B, C, null, ...] without B becomes [A, C, null, ...]. When the socket
	 * is absent, index ends at sockets.length and nothing moves.
	 */
	public static Socket[] remove_socket(Socket[] sockets,Socket socket) {
		int index=0;
		for (Socket s : sockets)
		{
			if (s == socket)
			{
				sockets[index] = null;
				break;
			}
			index++;
		}
		// 将后续元素前移一位，填补被移除的位置
		for (int i = 0; i < sockets.length; i++)
		{
			if (i >= index)
			{
				if (i + 1 < sockets.length)
				{
					sockets[i] = sockets[i + 1];
				}
				else
				{
					sockets[i] = null;
				}
			}
		}
		return sockets;
	}

}
