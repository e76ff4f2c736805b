package rare.store;

public final class R {
  public static final class string {
    public static final int crutch = 0x7f0b0033;
  }
}
