package sever;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

class create_sever implements Runnable{
	/**
	 * Count of connected clients, and also the next free index in sever_class.clients. It is reset
	 * to 0 when the server is closed.
	 */
	static int counter=0;
	@Override
	public void run() {
		try{
			sever_class.sever_socket=new ServerSocket();
			sever_class.sever_socket.bind(new InetSocketAddress(sever_class.IP_list.getSelectedItem().toString(), Integer.parseInt(sever_class.PORT_text.getText())));
			sever_class.start_sever.setText("关闭服务器");
			JOptionPane.showMessageDialog(null,"启动服务器成功！！","标题",JOptionPane.WARNING_MESSAGE);
		}catch(Exception e){
			e.printStackTrace();
			// A failed start leaves no server, so the next click starts one.
			sever_class.sever_socket=null;
			return;
		}
		while(true){
			Socket client=null;
			try {
				client = sever_class.sever_socket.accept();
				// When all 1024 slots are in use, the new connection is closed at once.
				if(counter<0||counter>=sever_class.clients.length){
					client.close();
					continue;
				}
				// The lock is the one ThreadServerSocket and the close button hold to change the
				// same list, clients and counter; the dialog stays outside it.
				synchronized(sever_class.class){
					sever_class.clients[counter]=client;
					sever_class.client_list.addItem(client.getInetAddress());
				}
				JOptionPane.showMessageDialog(null,"客户端"+client.getInetAddress()+"连接到服务器","标题",JOptionPane.WARNING_MESSAGE);
				SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
				sever_class.read_Text.append(df.format(new Date())+" 客户端"+client.getInetAddress()+"已连接！！"+"\n");
				Thread t=new Thread(new ThreadServerSocket(client));
				// A reader thread that ends at once waits for counter++ before it counts down.
				synchronized(sever_class.class){
					t.start();
					counter++;
				}
			}catch(SocketException e2){
				break;
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
