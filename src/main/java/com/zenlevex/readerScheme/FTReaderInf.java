package com.zenlevex.readerScheme;

/**
 * Contract for a reader transport: find a device, open it, then exchange data with send, recv or
 * control, and close it.
 */
public interface FTReaderInf {

	/*find device*/
	void ft_find() throws Exception;

	/*stop find device*/
	void ft_stopfind();

	/*check device is exist or not*/
	Boolean isFtExist();

	/*open special device*/
	void ft_open(Object obj) throws Exception;

	/*close port*/
	void ft_close(String obj);

	/*send data to device*/
	void ft_send(int wLength, byte[] sndBuffer, int wIndex) throws Exception;

	/*recv data from device*/
	byte[] ft_recv(int rcvBuffer, int wValue) throws Exception;

	byte[] ft_control(int wRequest, int wValue, int wIndex, int wLength, int iTimeout, int termChar, int flag) throws Exception;
}
