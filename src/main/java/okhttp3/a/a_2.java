package okhttp3.a;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import okhttp3.Address;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.a.b.c;
import okhttp3.a.b.d;
import okhttp3.a.b.g;

public abstract class a_2 {
    public static a_2 a;

    public abstract int a(Response.Builder responseBuilder);

    public abstract void a(Headers.Builder builder, String line);

    public abstract void a(Headers.Builder builder, String name, String value);

    public abstract g a(Call call);

    public abstract Call a(OkHttpClient client, Request request);

    public abstract d a(ConnectionPool connectionPool);

    public abstract c a(ConnectionPool connectionPool, Address address,
                                              g streamAllocation, Route route);

    public abstract Socket a(
            ConnectionPool pool, Address address, g streamAllocation);

    public abstract void b(ConnectionPool pool, c connection);

    public abstract void a(
            ConnectionSpec tlsConfiguration, SSLSocket sslSocket, boolean isFallback);

    public abstract boolean a(ConnectionPool pool, c connection);

    public abstract boolean a(Address first, Address second);
}
