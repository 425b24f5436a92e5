package html;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtmlUtilsTest {

    @Test
    public void nonAsciiEntitiesBecomeTextWhileMarkupEntitiesStay() {
        assertEquals("<p dir=\"ltr\">猫 &#60;b&gt; 😀</p>",
                HtmlUtils.normalize("<p dir=\"ltr\">&#29483; &#60;b&gt; &#128512;</p>"));
    }
}
