package jp.co.obranix.framework.iab;

// The outcome of a billing operation: the store's response code (0 = OK), or the helper's own (negative).
public class IabResult
{
    private final int response_;

    IabResult(final int response)
    {
        response_ = response;
    }

    public int getResponse()
    {
        return response_;
    }

    public boolean isSuccess()
    {
        return response_ == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }
}
