/*
 * Reads what one connected client sends, logs it, and on end of stream or a socket error takes
 * that client out of the shared state. Each chunk read is turned into uppercase hex and sorted by
 * its length into a card message, a reader-number reply or raw data for the log. Removal, under
 * the sever_class.class lock, drops the combo box entry and the clients slot at the same index and
 * lowers create_sever.counter.
 */
package sever;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JOptionPane;

class ThreadServerSocket implements Runnable{
	private Socket client;
	private int BUFFER_SIZE = 50;

	public ThreadServerSocket(Socket socket){
		this.client=socket;
	}

	public void run(){
		try{
			InputStream in=client.getInputStream();
			byte[] recData=null; //接收消息正文
			while(!client.isClosed()){
				try{
					//接收消息正文
					recData=new byte[1024];
					// Blocks until bytes arrive; -1 means the client closed its side. TCP keeps no
					// message bounds, so the length checks below see each chunk alone.
					int size=in.read(recData);
					SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
					if(size>-1){
						byte[] new_data=Arrays.copyOf(recData, size);
						String data=sever_class.bytesToHex(new_data);
						// Hex has two characters per byte, so 20 means 10 bytes: the first five
						// give the machine code and the last five the card number.
						if(data.length()==20){
							String IC_number=data.substring(10, 20);
							sever_class.read_Text.append(df.format(new Date())+" 客户端"+client.getInetAddress()+"发来数据：机器码（"+data.substring(0, 10)+"），卡号（"+IC_number+"）"+"\n");
						}else if(data.length()==12){
							// 12 characters are 6 bytes; substring(2, 10) skips the first byte and
							// drops the last, keeping bytes 2 to 5.
							JOptionPane.showMessageDialog(null,"读卡器编号读取成功！！编码为："+data.substring(2, 10),"标题",JOptionPane.WARNING_MESSAGE);
							sever_class.read_Text.append(df.format(new Date())+" 客户端"+client.getInetAddress()+"发来数据：读卡器编号读取成功！！编码为："+data.substring(2, 10)+"\n");
						}else{
							sever_class.read_Text.append(df.format(new Date())+" 客户端"+client.getInetAddress()+"发来数据："+data.replace(" ", "")+"\n");
						}	
					}else{
						System.out.println("数据读取完毕！");
						// One client at a time changes the list, clients and counter.
						synchronized(sever_class.class){
							// Removed by its position in clients, as other clients may share its address.
							int index=Arrays.asList(sever_class.clients).indexOf(client);
							if(index>-1){
								sever_class.client_list.removeItemAt(index);
							}
							sever_class.read_Text.append(df.format(new Date())+" 客户端"+client.getInetAddress()+"已断开！！"+"\n");
							// Runs right after removeItemAt so that array positions keep matching the
							// combo box positions.
							sever_class.clients=sever_class.remove_socket(sever_class.clients, client);
							if(create_sever.counter>=1){
								create_sever.counter--;
							}	
						}
						client.close();
						break;
					}
				}catch(SocketException err){
					SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
					synchronized(sever_class.class){
						int index=Arrays.asList(sever_class.clients).indexOf(client);
						if(index>-1){
							sever_class.client_list.removeItemAt(index);
						}
						sever_class.read_Text.append(df.format(new Date())+" 客户端"+client.getInetAddress()+"已断开！！"+"\n");
						sever_class.clients=sever_class.remove_socket(sever_class.clients, client);
						if(create_sever.counter>=1){
							create_sever.counter--;
						}	
					}
					// Closing makes the loop test fail, so the thread ends.
					client.close();
				}
			}
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
