package com.zendelix.sdk.objects;

import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;

import java.util.ArrayList;
import java.util.List;

/**
 * The paywall carousel: a title, panels (knowledge pages) to page through, subscription buttons and
 * a footer with the subscription terms (JSON via ObjectMappers).
 */
public class Carousel {

    /**
     * Filled only by JSON reading; the private constructor keeps callers from building one.
     */
    private String title;
    /**
     * The lists start empty, so the getters return empty lists, not null, when the JSON leaves
     * them out.
     */
    private List<KnowledgePage> panels = new ArrayList<>();
    private List<CarouselButton> buttons = new ArrayList<>();
    private Footer footer;

    private Carousel() {
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the carousel's own list, not a copy, so changes show in the carousel.
     */
    public List<KnowledgePage> getPanels() {
        return panels;
    }

    public List<CarouselButton> getButtons() {
        return buttons;
    }

    public Footer getFooter() {
        return footer;
    }

    /** Subscription terms below the buttons, with links. */
    public static class Footer {

        /**
         * Footer and link are also built only by JSON reading, through their private constructors.
         */
        private String subscriptionTermsTitle;
        private String subscriptionTermsText;
        private List<FooterLink> footerLinks = new ArrayList<>();

        private Footer() {
        }

        public String getSubscriptionTermsTitle() {
            return subscriptionTermsTitle;
        }

        public String getSubscriptionTermsText() {
            return subscriptionTermsText;
        }

        public List<FooterLink> getFooterLinks() {
            return footerLinks;
        }
    }

    /** A link of the footer: its text and the URL it opens. */
    public static class FooterLink {

        private String linkText;
        private String link;

        private FooterLink() {
        }

        public String getLinkText() {
            return linkText;
        }

        public String getLink() {
            return link;
        }
    }
}
