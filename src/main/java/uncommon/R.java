package uncommon;

public final class R
{
    public R()
    {
    }
}
