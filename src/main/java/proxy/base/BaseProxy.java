package proxy.base;

public class BaseProxy {
}
