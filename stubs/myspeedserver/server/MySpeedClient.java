// Stand-in for the hosting server's MySpeedClient: the client of a request, handed to getHttpResponse.
package myspeedserver.server;

public class MySpeedClient
{
}
