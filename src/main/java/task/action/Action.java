package task.action;

public interface Action {
    Object execute();
}
