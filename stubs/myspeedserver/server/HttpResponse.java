// Stand-in for the hosting server's HttpResponse: what a plug-in answers to an HTTP request.
package myspeedserver.server;

public class HttpResponse
{
	private int m_status;
	private String m_contentType;
	private String m_body;

	public HttpResponse(int status, String contentType, String body)
	{
		m_status = status;
		m_contentType = contentType;
		m_body = body;
	}

	public int getStatus()
	{
		return m_status;
	}

	public String getContentType()
	{
		return m_contentType;
	}

	public String getBody()
	{
		return m_body;
	}
}
